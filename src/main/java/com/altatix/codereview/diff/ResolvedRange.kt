package com.altatix.codereview.diff

import com.altatix.client.response.ReviewResponse

/** A resolved review range: the repository root, its key and the review it belongs to. */
class ResolvedRange(val root: String, val key: String, val review: ReviewResponse) {
    /** A head with no sha is the worktree. */
    val worktree get() = review.head.sha == null
}
