/*
 * Hand edits, posting and history of a review draft. Most operations turn the base and head into a
 * range through ranges, read or write the draft store for that range's root and key through
 * drafts.stored, and answer with view.response, so the caller sees the draft as it stands after
 * the change. Bad input and missing rows raise CodeReviewException with a code and message, and
 * 404 where a comment, draft or history entry is not found. Posting sends the approved comments
 * that are not yet posted, with their diffs, to the publisher inside a notifier work item, then
 * records the event and pull request and marks those comments posted.
 */
package com.altatix.codereview.draft

import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.DraftCommentUpdateRequest
import com.altatix.client.request.DraftSummaryRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.client.response.PostedReviewResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewHistoryEntryResponse
import com.altatix.client.response.ReviewedRangeResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.diff.ReviewRanges
import com.altatix.codereview.draft.check.DraftChecker
import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.store.Draft
import com.altatix.codereview.store.DraftComment
import com.altatix.codereview.store.DraftStore
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.UUID

/**
 * The hand edits of a review draft, its history, and the posting of it.
 */
internal class DraftEdits(
    private val ranges: ReviewRanges,
    private val drafts: DraftStore,
    private val publisher: ReviewPublisher,
    private val jobs: DraftJobs,
    private val view: DraftView,
    private val settings: DraftSettings,
) {
    /**
     * Status and body are each optional: a given status is lowercased and must be in
     * DraftComment.STATUSES, a given body is trimmed and must not be empty, and nulls are passed
     * on to the store as they are.
     */
    suspend fun updateComment(request: DraftCommentUpdateRequest): ReviewDraftResponse {
        val r = ranges.resolve(request.base, request.head)

        val status =
            request.status?.lowercase()?.also {
                if (it !in DraftComment.STATUSES) {
                    throw CodeReviewException("DRAFT_STATUS", "A comment is draft, approved or dismissed.")
                }
            }
        val body =
            request.body?.trim()?.also {
                if (it.isEmpty()) {
                    throw CodeReviewException("DRAFT_EMPTY", "A comment needs text. Dismiss it instead.")
                }
            }

        // A false result from the store means the id is not in this range's draft, reported as
        // DRAFT_NOT_FOUND with 404.
        val updated = drafts.stored { updateComment(r.root, r.key, request.id, body, status) }
        if (!updated) {
            throw CodeReviewException("DRAFT_NOT_FOUND", "That comment is no longer in the draft.", 404)
        }
        return view.response(r, request.base, request.head)
    }

    suspend fun addComment(request: DraftCommentAddRequest): ReviewDraftResponse {
        val r = ranges.resolve(request.base, request.head)
        // Only a file in the range is commentable — and the diff names its path.
        val file =
            ranges
                .diffs(request.base, request.head, r.review, setOf(request.file))[request.file]
                ?: throw CodeReviewException("DRAFT_FILE", "That file did not change in this range.")

        // Any value other than exactly "base" picks the head side, so "BASE" or a missing side
        // comments on head.
        val side = if (request.side == "base") "base" else "head"
        val lines = if (side == "base") file.base.size else file.head.size
        // The line must lie within the chosen side: a head with 10 lines accepts 1 to 10 and
        // rejects 0 and 11, and an empty side accepts none.
        if (request.line !in 1..lines) {
            throw CodeReviewException("DRAFT_LINE", "That line is not in the file.")
        }
        // The blank check runs before trimming, and the stored body is trimmed.
        if (request.body.isBlank()) {
            throw CodeReviewException("DRAFT_EMPTY", "Write the comment first.")
        }

        drafts.stored {
            add(
                r.root,
                r.key,
                DraftComment(
                    id = UUID.randomUUID().toString(),
                    file = file.path,
                    side = side,
                    line = request.line,
                    // A start that is not a line before the end, inside the file, makes a single-line comment.
                    startLine = request.startLine?.takeIf { it in 1..<request.line },
                    body = request.body.trim(),
                    severity = "concern",
                    origin = "reviewer",
                    null,
                    status = "approved",
                ),
            )
        }
        return view.response(r, request.base, request.head)
    }

    suspend fun deleteComment(
        base: String,
        head: String,
        id: String,
    ): ReviewDraftResponse {
        // Unlike updateComment, no not-found error is raised here, and the answer is the draft
        // after the call.
        val r = ranges.resolve(base, head)
        drafts.stored { deleteComment(r.root, r.key, id) }
        return view.response(r, base, head)
    }

    suspend fun updateDraft(request: DraftSummaryRequest): ReviewDraftResponse {
        val r = ranges.resolve(request.base, request.head)
        // DraftChecker.EVENTS is a map, so this checks the lowercased event against its keys.
        val event =
            request.event?.lowercase()?.also {
                if (it !in DraftChecker.EVENTS) {
                    throw CodeReviewException("DRAFT_EVENT", "Posting comments, approves or requests changes.")
                }
            }

        // Without a draft yet, a new one is written; otherwise the existing one is updated.
        val existing = drafts.stored { draft(r.root, r.key) }
        // A new draft takes an empty summary and the event comment when none is given, has no
        // comments, and is stamped with the current time.
        if (existing == null) {
            drafts.stored {
                replace(
                    r.root,
                    r.key,
                    Draft(request.summary ?: "", event ?: "comment", request.pullRequest, null, null, null, 0, 0, System.currentTimeMillis()),
                    emptyList(),
                )
            }
        } else {
            // An existing draft is updated in place, with the possibly null summary, event and
            // pull request passed on to the store.
            drafts.stored { updateDraft(r.root, r.key, request.summary, event, request.pullRequest) }
        }
        return view.response(r, request.base, request.head)
    }

    /**
     * Post the draft to the pull request: the summary, if asked for, as the review body, and the
     * approved comments not yet posted as the comments on their lines.
     */
    suspend fun post(request: PostReviewRequest): PostedReviewResponse {
        // Nothing is resolved or read until the caller confirms.
        if (!request.confirm) {
            throw CodeReviewException("POST_UNCONFIRMED", "Posting needs your confirmation.")
        }
        // The lowercased event is looked up in EVENTS, and the value found is what the publisher
        // gets, while the lowercased key is what is saved on the draft afterwards.
        val event =
            DraftChecker.EVENTS[request.event.lowercase()]
                ?: throw CodeReviewException("DRAFT_EVENT", "Posting comments, approves or requests changes.")

        val r = ranges.resolve(request.base, request.head)
        val draft = drafts.stored { draft(r.root, r.key) }
        // Only approved comments not yet posted are sent, so posting again does not repeat
        // comments marked earlier.
        val comments = drafts.stored { comments(r.root, r.key) }.filter { it.status == "approved" && !it.posted }

        // Diffs are fetched only for the files these comments are on.
        val files = ranges.diffs(request.base, request.head, r.review, comments.map { it.file }.toSet())

        // Publishing runs as a notifier work item, whose finish message names the pull request
        // number from the publisher's result.
        val posted =
            settings.notifier.during(Work(POST_NOTIFICATION, "Review of #${request.pullRequest}", r.root, Link.review(request.base, request.head))) { running ->
                publisher
                    .publish(
                        r,
                        request.pullRequest,
                        event,
                        if (request.includeSummary) draft?.summary.orEmpty() else "",
                        comments,
                        files,
                    ).also { running.done("Posted to pull request #${it.pullRequest}.") }
            }

        // The pull request saved is the one the publisher reports, and the summary is passed as
        // null.
        drafts.stored { updateDraft(r.root, r.key, null, request.event.lowercase(), posted.pullRequest) }
        // The ids marked are those of the comments just sent. An exception out of the notifier
        // call skips both writes, so the comments stay unposted.
        drafts.stored { markPosted(r.root, r.key, posted.url, comments.map { it.id }) }

        return PostedReviewResponse(
            url = posted.url,
            inline = posted.inline,
            outside = posted.outside,
            draft = view.response(r, request.base, request.head),
        )
    }

    /**
     * The reviewed ranges that have a summary or comments, leaving out the ranges against the worktree.
     */
    suspend fun reviewed(): List<ReviewedRangeResponse> {
        // Without a root there are no reviewed ranges to list.
        val root = ranges.root ?: return emptyList()
        // Range keys have the form base..head. Ranges against the worktree, and ranges with no
        // summary and no comments, are dropped, and head is the text after the first "..", so
        // "a1..b2" gives "b2".
        return drafts
            .stored { reviewed(root) }
            .filter { !it.range.endsWith("..WORKTREE") && (it.summary || it.comments > 0) }
            .map {
                ReviewedRangeResponse(
                    head = it.range.substringAfter(".."),
                    pullRequest = it.pullRequest,
                    comments = it.comments,
                    posted = it.posted,
                    summary = it.summary,
                    model = it.model,
                    postedUrl = it.postedUrl,
                    postedAt = it.postedAt,
                    updatedAt = it.updatedAt,
                )
            }
    }

    /**
     * Throw a range's draft away: stop whatever is writing it, and delete the row.
     */
    suspend fun clear(
        base: String,
        head: String,
    ): ReviewDraftResponse {
        val r = ranges.resolve(base, head)
        // Stop any running job on the range before clearing.
        jobs.stop(r)

        // The job is stopped even when no draft exists, and a false result from the store is
        // reported as DRAFT_NONE with 404.
        val cleared = drafts.stored { clear(r.root, r.key) }
        if (!cleared) {
            throw CodeReviewException("DRAFT_NONE", "There is no draft of this range to clear.", 404)
        }
        return view.response(r, base, head)
    }

    /**
     * What this range said in earlier drafts.
     */
    suspend fun history(
        base: String,
        head: String,
    ): List<ReviewHistoryEntryResponse> {
        val r = ranges.resolve(base, head)
        // Each history entry is summarized from its snapshot. Strictness is mapped through
        // Strictness.of, personas become reviewer names, approved counts the snapshot comments
        // with status approved, and the summary is cut to its first 400 characters.
        return drafts.stored { history(r.root, r.key) }.map { entry ->
            val draft = entry.snapshot.draft
            ReviewHistoryEntryResponse(
                id = entry.id,
                createdAt = entry.createdAt,
                updatedAt = draft?.updatedAt,
                reason = entry.reason,
                model = draft?.model,
                strictness = draft?.strictness?.let { Strictness.of(it).id },
                personas = settings.reviewers.of(draft?.personas.orEmpty()).map { it.name },
                comments = entry.snapshot.comments.size,
                approved = entry.snapshot.comments.count { it.status == "approved" },
                postedUrl = draft?.postedUrl,
                summary = draft?.summary.orEmpty().take(400),
            )
        }
    }

    /**
     * An earlier draft of this range, rendered from its snapshot.
     */
    suspend fun historyItem(
        base: String,
        head: String,
        id: String,
    ): ReviewDraftResponse {
        val r = ranges.resolve(base, head)
        // The whole history of the range is read and searched by id.
        val entry = drafts.stored { history(r.root, r.key) }.find { it.id == id }
        if (entry == null) {
            throw CodeReviewException("HISTORY_NOT_FOUND", "That earlier draft is not in this range's history.", 404)
        }
        // The view renders the snapshot rather than the current draft.
        return view.response(r, base, head, snapshot = entry.snapshot)
    }

    /**
     * Bring an earlier draft back as the current one.
     */
    suspend fun restore(
        base: String,
        head: String,
        id: String,
    ): ReviewDraftResponse {
        val r = ranges.resolve(base, head)
        // A false result means the id is not in this range's history, reported with 404.
        val restored = drafts.stored { restore(r.root, r.key, id) }
        if (!restored) {
            throw CodeReviewException("HISTORY_NOT_FOUND", "That earlier draft is not in this range's history.", 404)
        }
        return view.response(r, base, head)
    }

    /** Forget one earlier draft, and return the history that is left. */
    suspend fun deleteHistory(
        base: String,
        head: String,
        id: String,
    ): List<ReviewHistoryEntryResponse> {
        val r = ranges.resolve(base, head)
        if (!drafts.stored { deleteHistory(r.root, r.key, id) }) {
            throw CodeReviewException("HISTORY_NOT_FOUND", "That earlier draft is not in this range's history.", 404)
        }
        // The history is read again after the delete, so the list returned no longer holds the
        // removed entry.
        return history(base, head)
    }

    private companion object {
        /**
         * Kind of the notifier work item created while a review is posted.
         */
        const val POST_NOTIFICATION = "review-post"
    }
}
