/*
 * Implements ReviewDrafts by building five collaborators from its constructor arguments and
 * routing each call to one of them. Calls on an existing draft resolve the base and head pair
 * through ranges before asking the view or the jobs, while the record and edit calls hand the raw
 * strings to DraftRuns or DraftEdits. A single DraftJobs instance is shared by the view, edits and
 * runs, so they all see the same job state. Starting a draft checks that AI is available, resolves
 * the range, rejects a range with no changes, opens a job, takes a snapshot and only then launches
 * the pipeline in the background.
 */
package com.altatix.codereview.draft

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.agent.Author
import com.altatix.assistant.chat.ReviewThreads
import com.altatix.changes.ChangeManager
import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.DraftCommentUpdateRequest
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.request.DraftSummaryRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.DraftProgressResponse
import com.altatix.client.response.PostedReviewResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewHistoryEntryResponse
import com.altatix.client.response.ReviewOptionsResponse
import com.altatix.client.response.ReviewRunResponse
import com.altatix.client.response.ReviewedRangeResponse
import com.altatix.client.response.SneakResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.diff.ReviewRanges
import com.altatix.codereview.draft.input.DraftBatches
import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.rule.ReviewRule
import com.altatix.codereview.store.DraftStore
import com.altatix.staticanalysis.RuleSettings

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Entry point for AI code review drafts. Each method resolves the range through
 * [ranges] where needed and delegates to [DraftJobs], [DraftView],
 * [DraftPipeline], [DraftEdits] or [DraftRuns].
 */
internal class DraftService(
    private val ranges: ReviewRanges,
    private val review: ChangeManager,
    private val models: AiModels,
    threads: ReviewThreads?,
    drafts: DraftStore,
    publisher: ReviewPublisher,
    author: Author,
    private val settings: DraftSettings = DraftSettings(),
    teamRules: (Collection<String>) -> List<ReviewRule> = { emptyList() },
    ruleSettings: (String) -> RuleSettings = { RuleSettings.NONE },
    summaryDiagrams: suspend (title: String, promptText: String) -> List<String> = { _, _ -> emptyList() },
    overviewOf: suspend (base: String, head: String) -> SneakResponse? = { _, _ -> null },
) : ReviewDrafts {

    // Built first because view, edits and runs each take this same instance as an argument.
    private val jobs = DraftJobs(drafts, models, settings)
    private val view = DraftView(ranges, drafts, jobs, settings)
    // Receives the hook functions unchanged; with the defaults, it gets no team rules,
    // RuleSettings.NONE, no diagrams and a null overview.
    private val pipeline = DraftPipeline(
        ranges, review, models, threads, drafts, author, settings, teamRules, ruleSettings, summaryDiagrams, overviewOf
    )
    // Depends on both jobs and view above, so it must be declared after them.
    private val edits = DraftEdits(ranges, drafts, publisher, jobs, view, settings)
    private val runs = DraftRuns(ranges, jobs, settings)

    // ----- record of agent reviews -----

    /** Every stored review of this range. */
    override suspend fun runs(base: String, head: String): List<ReviewRunResponse> = runs.runs(base, head)

    /** One stored review in full. */
    override suspend fun run(base: String, head: String, id: String): ReviewRunResponse = runs.run(base, head, id)

    /** Remove one review from the record. */
    override suspend fun deleteRun(base: String, head: String, id: String): List<ReviewRunResponse> =
        runs.delete(base, head, id)

    /** Passes a reported test state and its log on to [DraftRuns]. */
    override suspend fun tested(base: String, head: String, state: String, log: List<DraftLogLine>) =
        runs.tested(base, head, state, log)

    // ----- reading what a review left behind -----

    override suspend fun draft(base: String, head: String): ReviewDraftResponse {
        val range = ranges.resolve(base, head)
        return view.response(range, base, head)
    }

    // The flow is cold, so the range is resolved only when a collector starts, and again for each
    // collection; a resolve failure surfaces during collection, not when follow returns.
    override fun follow(base: String, head: String): Flow<DraftProgressResponse> = flow {
        val range = ranges.resolve(base, head)
        emitAll(jobs.follow(range))
    }

    // If either base or head is null, no changed files are looked up, and reviewers are matched
    // against an empty path list.
    override suspend fun options(base: String?, head: String?): ReviewOptionsResponse {
        val paths = if (base == null || head == null) {
            emptyList()
        } else {
            // Every path changed in the range; a failed peek yields none, but cancellation still propagates.
            runCatching { review.peek(base, head).changedFiles.map { it.path } }
                .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                .getOrElse { emptyList() }
        }
        // Strictness and lenses do not depend on the range; only the reviewer list varies with the
        // changed paths.
        return ReviewOptionsResponse(
            strictness = Strictness.responses(),
            // Generated files are left out before matching reviewers.
            reviewers = settings.reviewers.responses(paths.filterNot(DraftBatches::generated)),
            lenses = settings.lenses.responses(),
        )
    }

    // ----- writing and cancelling one -----

    override suspend fun startDraft(request: DraftReviewRequest): ReviewDraftResponse {
        // Checked before any range is resolved, so turning AI off fails fast without touching the
        // repository.
        if (!models.settings.available) {
            throw AiFailure("AI_OFF", "AI is off. Choose a model provider in the app's AI settings.")
        }
        val r = ranges.resolve(request.base, request.head)
        // A range with zero changed files throws DRAFT_NOTHING before a job is opened, so no empty
        // draft is recorded.
        if (r.review.changedFiles.isEmpty()) {
            throw CodeReviewException("DRAFT_NOTHING", "Nothing differs in this range: there is nothing to review.")
        }
        // Duplicate requested files are dropped, keeping first-seen order; for example, [a.kt,
        // a.kt, b.kt] becomes [a.kt, b.kt].
        val job = jobs.open(r, request.files.distinct())
        // The response is built after the job is opened but before the pipeline is launched, so it
        // shows the state at open time rather than any pipeline output.
        val started = view.response(r, request.base, request.head)
        // The pipeline runs as a job that outlives this call; progress is read through [follow].
        jobs.start(job, r, request.base, request.head) { pipeline.write(request, r, job) }
        return started
    }

    override suspend fun cancelDraft(base: String, head: String): ReviewDraftResponse {
        // Resolved first because jobs are looked up by the resolved range, not by the raw base and
        // head strings.
        val r = ranges.resolve(base, head)
        // Stops the range's running draft before reporting its state.
        jobs.stop(r)
        return view.response(r, base, head)
    }

    // ----- reading and editing an existing review -----

    override suspend fun clear(base: String, head: String) = edits.clear(base, head)

    // These calls pass base and head unresolved; DraftEdits was given its own ranges reference at
    // construction.
    override suspend fun history(base: String, head: String) = edits.history(base, head)

    override suspend fun historyItem(base: String, head: String, id: String) = edits.historyItem(base, head, id)

    override suspend fun restore(base: String, head: String, id: String) = edits.restore(base, head, id)

    override suspend fun deleteHistory(base: String, head: String, id: String) = edits.deleteHistory(base, head, id)

    // Comment updates, additions and deletions all go through DraftEdits, which shares jobs and
    // view with this class.
    override suspend fun updateComment(request: DraftCommentUpdateRequest) = edits.updateComment(request)

    override suspend fun addComment(request: DraftCommentAddRequest) = edits.addComment(request)

    override suspend fun deleteComment(base: String, head: String, id: String) =
        edits.deleteComment(base, head, id)

    override suspend fun updateDraft(request: DraftSummaryRequest) = edits.updateDraft(request)

    // Posting goes through DraftEdits because that collaborator holds the publisher passed to this
    // constructor.
    override suspend fun post(request: PostReviewRequest) = edits.post(request)

    // Takes no range, unlike every other call here.
    override suspend fun reviewed() = edits.reviewed()
}
