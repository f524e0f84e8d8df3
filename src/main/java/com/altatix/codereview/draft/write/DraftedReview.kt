/*
 * Holds a drafted review's summary, verdict, comments, walk steps, chapters and requirement
 * verdicts, each with a default.
 */
package com.altatix.codereview.draft.write

import com.fasterxml.jackson.annotation.JsonIgnore

@Suppress("detekt.DataClassContainsFunctions")
data class DraftedReview(
    val summary: String = "",
    val verdict: String = "comment",
    val comments: List<DraftedComment> = emptyList(),
    val walk: List<DraftedStep> = emptyList(),
    @JsonIgnore
    val salvaged: Boolean = false,
    val chapters: List<DraftedChapter> = emptyList(),
    val requirements: List<DraftedVerdict> = emptyList()
)
