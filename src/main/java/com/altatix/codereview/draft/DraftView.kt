package com.altatix.codereview.draft

import com.altatix.client.response.DraftCommentResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.diff.Hunks
import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.diff.ReviewRanges
import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.store.DraftComment
import com.altatix.codereview.store.DraftSnapshot
import com.altatix.codereview.store.DraftStore

/** Draft state and its response assembly: what the review view needs to render. Pure reads, no writes. */
internal class DraftView(
    private val ranges: ReviewRanges,
    private val drafts: DraftStore,
    private val jobs: DraftJobs,
    private val settings: DraftSettings,
) {
    /** The stored draft as a view, or, given [snapshot], a past one. */
    suspend fun response(
        r: ResolvedRange,
        base: String,
        head: String,
        snapshot: DraftSnapshot? = null,
    ): ReviewDraftResponse {
        val job = if (snapshot == null) jobs.of(r) else null
        val drafting = job?.done == false
        val error = job.takeIf { snapshot == null }?.error
        val draft = if (snapshot == null) drafts.stored { draft(r.root, r.key) } else snapshot.draft
        val comments = snapshot?.comments ?: drafts.stored { comments(r.root, r.key) }
        val diffs =
            if (comments.isEmpty()) {
                emptyMap()
            } else {
                ranges.diffs(base, head, r.review, comments.map { it.file }.toSet())
            }
        val state =
            when {
                snapshot != null -> "history"
                drafting -> "drafting"
                error != null -> "failed"
                draft != null -> "ready"
                else -> "none"
            }
        return ReviewDraftResponse(
            base = base,
            head = head,
            state = state,
            error = error,
            summary = draft?.summary.orEmpty(),
            event = draft?.event ?: "comment",
            comments = comments.map { it.toWire(diffs[it.file], draft?.provider) },
            pullRequest = draft?.pullRequest,
            postedUrl = draft?.postedUrl,
            postedAt = draft?.postedAt,
            model = draft?.model,
            provider = draft?.provider,
            updatedAt = draft?.updatedAt,
            cases = draft?.cases ?: 0,
            threads = draft?.threads ?: 0,
            walk = draft?.walk.orEmpty(),
            progress = job?.progress ?: 0,
            reads = job?.reads ?: 0,
            activity = job?.activity.takeIf { drafting },
            scope = if (drafting) job.scope else emptyList(),
            batches = if (drafting) job.batches else 1,
            finished = if (drafting) job.finished else 0,
            strictness = Strictness.of(draft?.strictness).id,
            personas = draft?.personas.orEmpty(),
            proposed = draft?.proposed,
            dropped = draft?.dropped.orEmpty(),
            omitted = draft?.omitted.orEmpty(),
            requirements = draft?.requirements.orEmpty(),
            toolLog = job?.live?.all().orEmpty(),
            usage = job?.let { jobs.usage(it) },
            log = job?.log?.all().orEmpty(),
        )
    }

    /** Stored comment to wire view, annotated against the current range's diff and reviewer pool. */
    private fun DraftComment.toWire(
        diff: FileDiff?,
        provider: String?,
    ): DraftCommentResponse {
        // Whether the comment's anchor lies within the diff's hunks.
        val inDiff = diff?.let { Hunks.contains(it.hunks, side, line, startLine) } == true
        // The reviewer's display name, when that reviewer is still configured.
        val reviewerName = persona?.let { settings.reviewers.of(listOf(it)).firstOrNull()?.name }
        // Why the pin sits only in the body: either the file left the diff, or the line did.
        val note =
            when {
                diff == null -> "The file no longer differs in this range."
                !inDiff ->
                    "Outside the diff's hunks: GitHub takes it only in the review's body, where it will go."
                else -> null
            }
        return DraftCommentResponse(
            id = id,
            file = file,
            side = side,
            line = line,
            startLine = startLine,
            body = body,
            severity = severity,
            origin = origin,
            originLabel = originLabel,
            persona = persona,
            reviewerName = reviewerName,
            status = status,
            edited = edited,
            anchored = inDiff,
            anchorNote = note,
            posted = posted,
            provenance = evidence,
            // The provider is shown only for comments that come neither from a reviewer nor from analysis.
            provenanceProvider = provider.takeIf { origin != "reviewer" && !origin.startsWith("analysis:") },
        )
    }
}
