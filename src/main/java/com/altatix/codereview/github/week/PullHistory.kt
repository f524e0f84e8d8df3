package com.altatix.codereview.github.week

import java.time.Instant

// A window's pull set with two time bounds. `from` is the requested window
// start; `mergesFrom` is the oldest fetched merge. Both may be unset.
data class PullHistory(
    val pulls: List<PullRecord>,
    val complete: Boolean,
    val fetchedAt: Long,
    val from: Instant? = null,
    val mergesFrom: Instant? = null,
    // Set while this view is still a loading placeholder.
    val loading: Boolean = false,
    // Cause of a failed fetch, if any.
    val failed: String? = null,
) {
    // Earliest of `mergesFrom` and `from`, or null when neither is set.
    val merges: Instant? get() = listOfNotNull(mergesFrom, from).minOrNull()
}
