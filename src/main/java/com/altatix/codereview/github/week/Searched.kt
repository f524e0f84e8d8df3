package com.altatix.codereview.github.week

/**
 * The pulls one search found, together with whether every page arrived.
 *
 * [complete] is the difference between "no such pull" and "I did not get to
 * look".
 */
data class Searched(
    val pulls: List<PullRecord>,
    val complete: Boolean,
)
