package com.altatix.staticanalysis

import com.altatix.staticanalysis.pattern.PatternAnalyzer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Runs [analyzers] side by side over one input. An analyzer that throws or runs past [LIMIT] is
 * named in the report's `failed`, never thrown; the others' findings stand. The input's rule
 * settings are applied to every report: their custom rules run as one more analyzer, switched off
 * rules are dropped and counted, re-graded ones take their new severity.
 */
class StaticAnalysis(val analyzers: List<Analyzer>) {
    /** Where started runs work, apart from whoever started them. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Runs every analyzer and waits for the report. */
    suspend fun run(input: AnalysisInput): AnalysisReport = coroutineScope {
        val started = System.currentTimeMillis()
        val custom = input.rules.custom.takeIf { it.isNotEmpty() }?.let { PatternAnalyzer(CUSTOM, "Custom rules", it) }
        val outcomes = (analyzers + listOfNotNull(custom))
            .map { analyzer -> async(Dispatchers.Default) { analyzer to outcome(analyzer, input) } }
            .awaitAll()
        val done = outcomes.mapNotNull { (analyzer, result) -> result.getOrNull()?.let { analyzer to it } }
        val found = done.flatMap { it.second.findings }
        val kept = found.filter { "${it.analyzer}/${it.rule}" !in input.rules.off }
        AnalysisReport(
            findings = kept
                .map { f -> input.rules.severity["${f.analyzer}/${f.rule}"]?.let { f.copy(severity = it) } ?: f }
                .distinct()
                .sortedWith(compareBy({ it.file }, { it.line }, { it.analyzer }, { it.rule })),
            ran = done.map { it.first.name },
            failed = outcomes.mapNotNull { (analyzer, result) ->
                result.exceptionOrNull()?.let { "${analyzer.name}: ${it.message ?: it::class.simpleName}" }
            },
            notes = done.flatMap { it.second.notes },
            muted = found.size - kept.size,
            millis = System.currentTimeMillis() - started,
        )
    }

    /** Starts a run in the background and returns at once. */
    fun start(input: AnalysisInput): AnalysisRun = AnalysisRun(scope.async { run(input) })

    /** One analyzer's result, or why it has none. Only a cancellation of the whole run is thrown. */
    private suspend fun outcome(analyzer: Analyzer, input: AnalysisInput): Result<Analyzer.Result> =
        try {
            Result.success(withTimeout(LIMIT) { analyzer.analyze(input) })
        } catch (late: TimeoutCancellationException) {
            Result.failure(IllegalStateException("ran past ${LIMIT / 1000}s"))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            Result.failure(failure)
        }

    companion object {
        /** The analyzer id of the folder's custom rules. */
        const val CUSTOM = "custom"

        /** How long one analyzer may run, in milliseconds. */
        const val LIMIT = 60_000L
    }
}
