package com.altatix.staticanalysis

/** One static analyzer: reads the changed files of an [AnalysisInput] and reports what it finds. */
interface Analyzer {
    /** Stable id, the first half of each of its rule keys (`syntax` in `syntax/ts-any`). */
    val id: String

    /** The name a person reads. */
    val name: String

    /** Changes whenever what the analyzer would report on [input] may change; reports are kept under it. */
    fun stamp(input: AnalysisInput): String

    /** Findings on the added lines of [input]'s files, and notes on what was not checked. */
    suspend fun analyze(input: AnalysisInput): Result

    /** What one analyzer found. */
    data class Result(val findings: List<AnalyzerFinding>, val notes: List<String> = emptyList())
}
