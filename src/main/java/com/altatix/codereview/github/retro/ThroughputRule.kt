/*
 * Compares the "merged" tile's latest window with the window before it and yields at most one
 * Finding. It yields nothing when the tile or series is missing, or when the previous value is
 * missing or zero. A relative change below WeekPatterns.SLOW_CHANGE reads as steady; larger moves
 * are good when more was merged and bad when less was.
 */
package com.altatix.codereview.github.retro

import kotlin.math.abs
import kotlin.math.roundToInt

/** Whether more got merged than the window before. */
object ThroughputRule : WeekRule {
    override fun find(facts: WeekFacts): List<Finding> {
        val weeks = facts.tiles["merged"]?.weeks ?: return emptyList()
        val current = weeks.lastOrNull() ?: return emptyList()
        // Requiring a positive previous value avoids dividing by zero, so a window after zero
        // merges yields no finding.
        val previous = weeks.getOrNull(weeks.size - 2)?.takeIf { it > 0 } ?: return emptyList()
        val day = facts.week.days

        // For example, 12 merged against 8 gives 0.5, which is above the threshold and reported as
        // more.
        val change = (current - previous) / previous
        val chart = PatternChart("trend", weeks, facts.windows(weeks.size))
        if (abs(change) < WeekPatterns.SLOW_CHANGE) {
            return listOf(
                Finding(
                    kind = "throughput",
                    tone = "neutral",
                    title = "Steady throughput",
                    detail = "${current.roundToInt()} merged, against ${previous.roundToInt()} " +
                        "in the $day days before.",
                    chart = chart,
                )
            )
        }
        // More merged counts as good.
        val more = change > 0
        return listOf(
            Finding(
                kind = "throughput",
                tone = if (more) "good" else "bad",
                title = if (more) "More merged than the window before"
                else "Less merged than the window before",
                detail = "${current.roundToInt()} merged, against ${previous.roundToInt()} in " +
                    "the $day days before (${WeekPatterns.signed(change)}).",
                chart = chart,
            )
        )
    }
}
