package com.altatix.staticanalysis

import java.time.Duration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/** An analysis running in the background, started by [StaticAnalysis.start]. */
class AnalysisRun internal constructor(private val report: Deferred<AnalysisReport>) {

    /**
     * The report, waiting at most [timeout]; null when it is not ready by then or the run was
     * cancelled. A wait that runs out leaves the run going, so it can be awaited again.
     */
    suspend fun await(timeout: Duration): AnalysisReport? {
        withTimeoutOrNull(timeout.toMillis()) { report.join() } ?: return null
        return if (report.isCancelled) null else report.await()
    }

    /** Stops the run; later waits answer null. */
    fun cancel() = report.cancel()
}
