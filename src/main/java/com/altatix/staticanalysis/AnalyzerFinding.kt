package com.altatix.staticanalysis

/** One rule matching one line. Every field has a default so kept reports read back. */
data class AnalyzerFinding(
    /** The analyzer's id. */
    val analyzer: String = "",
    /** The rule's id within its analyzer. */
    val rule: String = "",
    val title: String = "",
    /** The path as the diff names it. */
    val file: String = "",
    /** `head` or `base`. */
    val side: String = "head",
    /** 1-based line on [side]. */
    val line: Int = 0,
    val message: String = "",
    /** blocker, concern, question or nit. */
    val severity: String = "nit",
)
