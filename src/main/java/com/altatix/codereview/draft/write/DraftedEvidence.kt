package com.altatix.codereview.draft.write

/** Evidence the model fills for a comment (trigger / expected / actual / trace / prove). */
data class DraftedEvidence(
    val trigger: String = "",
    val expected: String = "",
    val actual: String = "",
    val trace: List<DraftedTraceStep> = emptyList(),
    val prove: String = "",
)
