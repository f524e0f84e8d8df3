package com.altatix.codereview.draft.write

import com.fasterxml.jackson.annotation.JsonAlias

/** One inline comment as the model emits it. Line numbers are kept as strings. */
data class DraftedComment(
    val file: String = "",
    val side: String = "head",
    val line: String = "",
    @JsonAlias("start_line")
    val startLine: String? = null,
    val body: String = "",
    val severity: String = "concern",
    val source: String = "diff",
    val persona: String? = null,
    val evidence: DraftedEvidence? = null,
)
