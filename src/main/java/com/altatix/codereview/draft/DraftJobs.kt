package com.altatix.codereview.draft

import com.altatix.ai.AiModels
import com.altatix.client.response.DraftProgressResponse
import com.altatix.client.response.DraftUsageResponse
import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.draft.progress.DraftJob
import com.altatix.codereview.store.DraftStore
import com.altatix.codereview.store.ReviewRun
import com.altatix.notification.Link
import com.altatix.notification.Running
import com.altatix.notification.Work
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

/**
 * Owns the drafting jobs: one job per (root, diff key) at a time, run in [scope] so one failure
 * can't take a sibling down, and turns the job map into the progress the API streams.
 */
internal class DraftJobs(
    private val drafts: DraftStore,
    internal val models: AiModels,
    internal val settings: DraftSettings,
) {
    /** Every job, in memory, keyed by "${root}|${key}". */
    private val jobs = MutableStateFlow<Map<String, DraftJob>>(emptyMap())

    /**
     * The jobs' home: they must outlive whoever started them, so they can't be children of a request.
     * A supervisor, so one job failing doesn't cancel the others, on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun of(r: ResolvedRange): DraftJob? = jobs.value[key(r)]

    /** Register a new job for [r], cancelling any that was already registered for it. */
    fun open(r: ResolvedRange, files: List<String>): DraftJob {
        val job = DraftJob(files)
        // The new job is registered before the old one is cancelled, so followers never see the
        // key empty in between.
        swap(key(r), job)?.cancel()
        return job
    }

    /**
     * Run [write] for [job] in a lazy child of [scope], never the caller's, announced through the
     * settings' notifier. The job is marked done once the work completes.
     */
    fun start(job: DraftJob, r: ResolvedRange, base: String, head: String, write: suspend () -> Unit) {
        // E.g. scope ["src/a/Foo.kt", "b", "c"] gives "Review of Foo.kt and 2 more".
        val title = when {
            job.scope.isEmpty() -> "Review draft"
            else -> "Review of " + job.scope.first().substringAfterLast('/') + when {
                job.scope.size > 1 -> " and ${job.scope.size - 1} more"
                else -> ""
            }
        }
        val running = settings.notifier.begin(Work(NOTIFICATION, title, r.root, Link.review(base, head)))
        // Starts false and is handed to the body; unless it has become true by completion, the
        // notification is reported cancelled, so a job stopped before it ran still closes its
        // notification.
        val began = AtomicReference<Boolean?>(false)
        // Started lazily so the completion handler and job.work are in place before the body can
        // run; an eager start could finish the work before either is attached.
        val work = this.scope.launch(
            CoroutineName(NOTIFICATION),
            CoroutineStart.LAZY,
            DraftJobBody(began, this, write, job, r, running),
        )
        work.invokeOnCompletion {
            if (began.get() != true) running.cancelled() // the work never ran
            // Set on every outcome, including cancellation and failure, so follow reports "ended".
            job.done = true
        }
        job.work = work
        work.start()
    }

    /** Remove the job for [r], if any, and cancel it. */
    fun stop(r: ResolvedRange) {
        swap(key(r), null)?.cancel()
    }

    /**
     * The progress stream for [r]: "none" while there is no job, "ended" once it is done, otherwise
     * the live events and log lines not yet sent — all of them when the job is new to this stream —
     * paced by the progress interval.
     */
    fun follow(r: ResolvedRange): Flow<DraftProgressResponse> = flow {
        val key = key(r)
        var jobId: String? = null
        var seq = 0
        var logSeq = 0
        RegisteredJob(jobs, key)
            .distinctUntilChanged()
            .transformLatest(JobChanges())
            .conflate()
            .collect { job ->
                if (job == null) {
                    // Cleared so a job registered later under the same key counts as fresh.
                    jobId = null
                    emit(DraftProgressResponse(state = "none"))
                    return@collect
                }
                if (job.done) {
                    jobId = job.id
                    emit(DraftProgressResponse(state = "ended", jobId = job.id))
                    return@collect
                }
                // Fresh means this stream hasn't sent this job yet: all live events go out, the
                // log restarts from 0, and reset tells the client to drop what it holds.
                val fresh = job.id != jobId
                val live = if (fresh) job.live.all() else job.live.after(seq)
                val log = job.log.after(if (fresh) 0 else logSeq)
                jobId = job.id
                // The cursor keeps its old value when nothing new arrived, e.g. seq 5 with
                // after(5) empty stays 5; with events 6 and 7 it becomes 7.
                seq = live.lastOrNull()?.seq ?: if (fresh) 0 else seq
                logSeq = log.lastOrNull()?.seq ?: if (fresh) 0 else logSeq
                emit(
                    DraftProgressResponse(
                        state = "drafting",
                        jobId = job.id,
                        progress = job.progress,
                        reads = job.reads,
                        activity = job.activity,
                        scope = job.scope,
                        batches = job.batches,
                        finished = job.finished,
                        usage = usage(job),
                        activities = live,
                        reset = fresh,
                        log = log,
                    ),
                )
                // Pacing happens inside collect; because the flow is conflated upstream, changes
                // during the delay collapse into the latest job.
                delay(settings.progressEveryMs)
            }
    }

    fun usage(job: DraftJob) = DraftUsageResponse(
        calls = job.calls.get(),
        inputTokens = job.inputTokens.get(),
        outputTokens = job.outputTokens.get(),
        modelMillis = job.modelMillis.get(),
        startedAt = job.startedAt,
        finishedAt = job.finishedAt,
        model = models.settings.model,
    )

    /** Put [job] under [key], or remove the entry when it is null; returns the job that was there before. */
    private fun swap(key: String, job: DraftJob?): DraftJob? {
        // update may run its lambda more than once under contention, so before is reassigned on
        // each attempt and ends up holding the map the successful attempt replaced.
        var before: DraftJob? = null
        jobs.update {
            before = it[key]
            if (job == null) it - key else it + (key to job)
        }
        return before
    }

    /** Report the job's outcome to [running]: cancelled, failed, or the comment count on success. */
    internal suspend fun report(running: Running, r: ResolvedRange, job: DraftJob) {
        val error = job.error
        when {
            job.cancelled -> running.cancelled()
            error != null -> running.failed(error)
            else -> {
                // A failed count is reported as 0 rather than failing the report.
                val comments = runCatching { drafts.stored { comments(r.root, r.key) }.size }.getOrDefault(0)
                val range = "${r.review.base.label} → ${if (r.worktree) "the working tree" else r.review.head.label}"
                running.done(
                    "${if (comments == 0) "No comments" else "$comments comment${if (comments == 1) "" else "s"}"} " +
                        "on $range.",
                )
            }
        }
    }

    private fun key(r: ResolvedRange) = "${r.root}|${r.key}"

    /** The run record for [job]; the stored comments are counted only when it finished. */
    internal fun ended(r: ResolvedRange, job: DraftJob) = ReviewRun(
        id = job.id,
        workspace = r.root,
        range = r.key,
        startedAt = job.startedAt,
        endedAt = System.currentTimeMillis(),
        state = when {
            // Cancellation is checked before the error, so a cancelled job that also failed is
            // "stopped", as in report.
            job.cancelled -> "stopped"
            job.error != null -> "failed"
            else -> "finished"
        },
        provider = models.settings.provider,
        model = models.settings.model,
        comments = when (job.cancelled || job.error != null) {
            // Comments are counted only for a finished run.
            true -> 0
            else -> runCatching { drafts.comments(r.root, r.key).size }.getOrDefault(0)
        },
        calls = job.calls.get(),
        inputTokens = job.inputTokens.get(),
        outputTokens = job.outputTokens.get(),
        log = job.log.all(),
    )

    /** Run [write], printing the failure to stderr instead of throwing it. */
    internal fun keep(write: () -> Unit) {
        runCatching { write() }.onFailure {
            System.err.println("Review run not kept: ${it::class.simpleName}: ${it.message}")
        }
    }

    private companion object {
        /** The notification id a drafting job runs under. */
        const val NOTIFICATION = "review-draft"
    }
}
