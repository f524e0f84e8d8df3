package com.altatix.codereview.draft.write

/** A walkthrough chapter as the model emits it. */
data class DraftedChapter(
    val title: String = "",
    val purpose: String = "",
    val before: String = "",
    val after: String = "",
    val stops: List<ChapterStop> = emptyList(),
)
