package com.altatix.codereview.draft.write

/**
 * One stop in the walk: a file and a hunk index within it.
 */
data class ChapterStop(
    val file: String = "",
    val hunk: Int = 0,
)
