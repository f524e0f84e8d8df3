package com.altatix.codereview.draft

import com.altatix.ai.AiFailure
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.draft.progress.DraftJob
import com.altatix.codereview.store.ReviewRun
import com.altatix.notification.Running
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Body of a drafting job. Marks [began], opens the review run, then runs [write]. Cancellation (a stop)
 * is absorbed; a [CodeReviewException] or [AiFailure] puts its message on the job; any other exception
 * is logged (class name and message) and gets a generic message. The run is always finished under
 * [NonCancellable], whatever happened.
 */
internal class DraftJobBody(
    private val began: AtomicReference<Boolean?>,
    private val drafting: DraftJobs,
    private val write: suspend () -> Unit,
    private val job: DraftJob,
    private val r: ResolvedRange,
    private val running: Running,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // This is set first, so it reads true even when opening the run or writing fails.
        began.set(true)
        drafting.keep { drafting.settings.runs.begin(ReviewRun(job.id, r.root, r.key, job.startedAt, provider = drafting.models.settings.provider, model = drafting.models.settings.model)) }
        try {
            write()
        } catch (e: CancellationException) {
            // A stopped job ends here; the run is still finished below.
        } catch (e: CodeReviewException) {
            job.error = e.message
        } catch (e: AiFailure) {
            // A stop raised by the AI layer is shown as "Stopped." rather than its raw message.
            job.error = if (e.code == "AI_STOPPED") "Stopped." else e.message
        } catch (e: Exception) {
            // Only the class name reaches the job; the full message goes to standard error.
            System.err.println("Review draft failed: ${e::class.simpleName}: ${e.message}")
            job.error = "Drafting failed (${e::class.simpleName})."
        } finally {
            // Under NonCancellable the report and the end of the run still complete for a stopped
            // job, whose coroutine is already cancelled.
            withContext(NonCancellable, DraftJobEnd(drafting, running, r, job))
        }
    }
}
