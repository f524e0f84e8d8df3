package com.altatix.codereview.analysis

import com.altatix.codereview.diff.FileDiff
import com.altatix.staticanalysis.ChangedFile

/** Shapes a [FileDiff] into a [ChangedFile]. */
object ChangedFiles {
    /** Builds [ChangedFile] from its diff, with the head lines touched by any edit. */
    fun of(diff: FileDiff): ChangedFile = ChangedFile(
        diff.path,
        diff.head,
        diff.hunks.flatMap { it.edits }
            .flatMap { edit -> edit.headStart until (edit.headStart + edit.headLines) }
            .toSet(),
    )
}
