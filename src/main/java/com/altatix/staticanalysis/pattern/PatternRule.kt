package com.altatix.staticanalysis.pattern

import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.ChangedFile
import com.altatix.staticanalysis.TestFiles

/**
 * A line rule: [regex] searched in each added line of the files it applies to. It applies to the
 * files ending in one of [extensions] (any file when empty, with or without the dot), tests only
 * when [tests] is true, everything but tests when false.
 */
data class PatternRule(
    val id: String,
    val title: String,
    val severity: String,
    val regex: Regex,
    val message: String,
    val extensions: Set<String>,
    val tests: Boolean? = null,
    /** Written by a person for their folder rather than built in. */
    val custom: Boolean = false,
) {
    private val endings = extensions.map { "." + it.removePrefix(".").lowercase() }

    /** Whether the rule reads the file at [path]. */
    fun applies(path: String): Boolean =
        (endings.isEmpty() || endings.any { path.lowercase().endsWith(it) }) &&
            (tests == null || TestFiles.isTest(path) == tests)

    /** A finding, under [analyzer], for each added line of [file] the rule matches. */
    fun findings(analyzer: String, file: ChangedFile): List<AnalyzerFinding> {
        if (!applies(file.path)) return emptyList()
        return file.addedLines()
            .filter { (_, text) -> regex.containsMatchIn(text) }
            .map { (line, _) ->
                AnalyzerFinding(analyzer, id, title, file.path, "head", line, message, severity)
            }
    }
}
