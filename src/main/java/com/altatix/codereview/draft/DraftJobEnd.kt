/*
 * Ends a draft job when called as a suspend callback: it reports the job with its range and
 * running state first, then saves the ended result under the job's id through jobs.keep.
 */
package com.altatix.codereview.draft

import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.draft.progress.DraftJob
import com.altatix.notification.Running
import kotlinx.coroutines.CoroutineScope

internal class DraftJobEnd(
    private val jobs: DraftJobs,
    private val running: Running,
    private val range: ResolvedRange,
    private val job: DraftJob,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        jobs.report(running, range, job)
        jobs.keep {
            jobs.settings.runs.end(job.id, jobs.ended(range, job))
        }
    }
}
