package com.altatix.codereview.github.week

import java.time.Instant

/**
 * The pull requests kept so far, with the time span they cover and whether they are complete.
 */
data class KeptHistory(
    val pulls: List<PullRecord>,
    val from: Instant,
    val checkedAt: Instant,
    val complete: Boolean,
) {
    /** Add what a search turned up; for a number seen twice, the search's copy wins. */
    fun with(more: Searched, from: Instant = this.from, checkedAt: Instant = this.checkedAt): KeptHistory {
        val byNumber = LinkedHashMap<Int, PullRecord>()
        pulls.forEach { byNumber[it.number] = it }
        more.pulls.forEach { byNumber[it.number] = it }
        return KeptHistory(byNumber.values.toList(), from, checkedAt, complete && more.complete)
    }
}
