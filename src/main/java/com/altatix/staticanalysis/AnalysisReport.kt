package com.altatix.staticanalysis

/** The outcome of one analysis. Every field has a default so kept reports read back. */
data class AnalysisReport(
    val findings: List<AnalyzerFinding> = emptyList(),
    /** Names of the analyzers that finished. */
    val ran: List<String> = emptyList(),
    /** One entry per analyzer that failed or ran late: its name and why. */
    val failed: List<String> = emptyList(),
    /** What was not checked, naming the file where there is one. */
    val notes: List<String> = emptyList(),
    /** Findings dropped because their rule is switched off. */
    val muted: Int = 0,
    val millis: Long = 0,
)
