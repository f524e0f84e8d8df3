/*
 * Groups diff files into chapters and finds the chapter that holds a given path.
 */
package com.altatix.codereview.draft.input

import com.altatix.codereview.diff.FileDiff

class DraftPart(val chapters: List<DraftChapter>) {

    val files: List<FileDiff> = chapters.flatMap { it.files }

    /**
     * A null or unmatched path yields the first chapter; with no chapters, first() throws.
     */
    fun chapterOf(path: String?): DraftChapter =
        chapters.firstOrNull { chapter -> chapter.files.any { it.path == path } } ?: chapters.first()
}
