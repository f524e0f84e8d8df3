package com.altatix.codereview.diff

import com.altatix.changes.ChangeManager
import com.altatix.client.response.ReviewResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.workspace.WorkspaceManager
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Turns the chosen base and head into a changed-file set and each file's diff lines, ready for
 * commenting.
 */
class ReviewRanges(
    private val workspace: WorkspaceManager,
    private val review: ChangeManager,
) {
    val root: String?
        get() = workspace.root?.toString()

    /** The changed-file set for the chosen base and head, with its diff range. */
    suspend fun resolve(
        base: String,
        head: String,
    ): ResolvedRange {
        val root = workspace.root?.toString() ?: throw CodeReviewException("NO_WORKSPACE", "Open a folder first.")
        val changes = review.peek(base, head)
        val baseSha =
            changes.base.sha
                ?: throw CodeReviewException("RANGE_INVALID", "The base of a review is a commit.")
        // A head without a commit is the uncommitted worktree.
        val headSha = changes.head.sha ?: WORKTREE
        return ResolvedRange(root, "$baseSha..$headSha", changes)
    }

    /**
     * The base and head line text plus recomputed hunks of each changed file. [paths], when given,
     * restricts it to those files. Files whose diff can't be loaded are skipped.
     */
    suspend fun diffs(
        base: String,
        head: String,
        r: ReviewResponse,
        paths: Set<String>? = null,
    ): Map<String, FileDiff> =
        r.changedFiles
            .filter { file -> paths == null || file.path in paths }
            .mapNotNull { file ->
                val diff =
                    runCatching { review.diff(base, head, file.path, file.oldPath) }
                        .onFailure { if (it is CancellationException) coroutineContext.ensureActive() }
                        .getOrNull() ?: return@mapNotNull null
                val linesBase = diff.base?.lines().orEmpty()
                val linesHead = diff.head?.lines().orEmpty()
                file.path to
                    FileDiff(
                        path = file.path,
                        status = file.status,
                        base = linesBase,
                        head = linesHead,
                        hunks = Hunks.of(diff.edits, linesBase.size, linesHead.size),
                    )
            }.toMap()

    companion object {
        const val WORKTREE = "WORKTREE"
    }
}
