package com.altatix.staticanalysis.pattern

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.Analyzer
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** An analyzer made of line rules, each run over the added lines of every changed file. */
class PatternAnalyzer(
    override val id: String,
    override val name: String,
    val rules: List<PatternRule>,
) : Analyzer {

    /** The rules themselves: the same rules give the same findings. */
    override fun stamp(input: AnalysisInput): String =
        rules.joinToString("\n") { "${it.id} ${it.severity} ${it.regex.pattern} ${it.extensions.sorted()} ${it.tests}" }
            .hashCode().toUInt().toString(16)

    override suspend fun analyze(input: AnalysisInput): Analyzer.Result =
        Analyzer.Result(
            input.files.flatMap { file ->
                // Stops between files when the run ran late or was cancelled
                currentCoroutineContext().ensureActive()
                rules.flatMap { it.findings(id, file) }
            },
        )
}
