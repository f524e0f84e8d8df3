package com.altatix.codereview.github.week

import java.time.Instant

/**
 * One review a pull has received: who, what, when ([state] is GitHub's word —
 * `APPROVED` / `CHANGES_REQUESTED` / `COMMENTED`). [author] may be null.
 */
data class PullReview(
    val author: String?,
    val state: String,
    val at: Instant,
)
