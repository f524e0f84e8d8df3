package com.altatix.client.response

/** The static analysis of a range: its findings with the model's triage, and what ran and failed. */
data class StaticAnalysisResponse(
    val base: String,
    val head: String,
    val findings: List<StaticFindingResponse>,
    /** The analyzers that ran. */
    val ran: List<String>,
    /** What did not finish. */
    val failed: List<String>,
    /** How many files were read. */
    val files: Int,
    val millis: Long,
    /** What was not checked, and why. */
    val notes: List<String>,
    /** How many findings the folder's settings muted. */
    val muted: Int,
    /** The model that triaged the findings, if one did. */
    val model: String?,
    /** Notes about the triage. */
    val triaged: List<String>,
)

/** One analyzer finding, with the model's triage verdict when it gave one. */
data class StaticFindingResponse(
    val analyzer: String,
    val rule: String,
    val title: String,
    val file: String,
    val side: String,
    val line: Int,
    val message: String,
    val severity: String,
    /** `real`, `not_real` or `unsure`. */
    val verdict: String?,
    val why: String?,
    /** The shown line the verdict rests on. */
    val fixLine: Int?,
)
