package com.altatix.codereview.analysis

import com.altatix.client.response.StaticAnalysisResponse
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Work
import kotlinx.coroutines.CoroutineScope

import java.util.concurrent.CancellationException

/**
 * Runs the static analysis for [base]..[head] as a tracked job: it is announced
 * before the run and resolved as done, cancelled or failed exactly once.
 *
 * A failing `begin` throws before any work happens. Cancellation is reported
 * and rethrown, not swallowed.
 */
internal class AnalysisJob(
    private val service: AnalysisService,
    private val base: String,
    private val head: String,
) : suspend (CoroutineScope) -> StaticAnalysisResponse {
    override suspend fun invoke(scope: CoroutineScope): StaticAnalysisResponse {
        // This runs outside the try: if begin throws, nothing has run and there is no job to
        // resolve.
        val running = service.notifier.begin(
            Work(
                "review-analysis",
                "PR static analysis",
                service.workspace?.root?.toString(),
                Link.review(base, head),
            ),
        )

        return try {
            val response = service.respond(base, head, service.run(base, head))
            running.done("${response.findings.size} findings. ${response.failed.size} analyzers failed.")
            response
        } catch (cancelled: CancellationException) {
            running.cancelled()
            throw cancelled
        } catch (interrupted: InterruptedException) {
            // A thread interrupt also counts as cancellation.
            running.cancelled()
            throw interrupted
        } catch (error: Throwable) {
            // Every other error is recorded, then rethrown.
            running.failed(FailureReason.of(error))
            throw error
        }
    }
}
