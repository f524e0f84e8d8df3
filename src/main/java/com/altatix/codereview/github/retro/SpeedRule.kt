/*
 * Builds one speed Finding for each entry in MEASURES that has a tile with a non-empty weekly
 * series. The last value is the current window and the one before it is the previous window. A
 * relative change of at least WeekPatterns.SLOW_CHANGE gives a good or bad finding; anything else
 * falls through to a neutral one that reports the median.
 */
package com.altatix.codereview.github.retro

import kotlin.math.abs

/** Where the metrics headed, over the window and against the one before. */
object SpeedRule : WeekRule {

    /**
     * Pairs of a tile id in facts.tiles and the name used in titles.
     */
    private val MEASURES = listOf(
        "timeToMerge" to "Time to merge",
        "firstReview" to "Time to first review",
    )

    override fun find(facts: WeekFacts): List<Finding> =
        MEASURES.mapNotNull { measure(facts, it.first, it.second) }

    private fun measure(facts: WeekFacts, id: String, name: String): Finding? {
        val weeks = facts.tiles[id]?.weeks ?: return null
        val current = weeks.lastOrNull() ?: return null
        // With a single value the index is -1, so previous is null and only the neutral finding is
        // possible.
        val previous = weeks.getOrNull(weeks.size - 2)
        val chart = PatternChart("trend", weeks, facts.windows(weeks.size), unit = "hours")

        if (previous != null && previous > 0) {
            // Relative change. For example, previous 10 hours and current 7 gives -0.3. The
            // previous > 0 check above keeps this from dividing by zero.
            val change = (current - previous) / previous
            // Only a move of a quarter or more counts as a change.
            if (abs(change) >= WeekPatterns.SLOW_CHANGE) {
                // These measures are durations, so a drop in hours counts as good.
                val faster = change < 0
                return Finding(
                    kind = "speed",
                    tone = if (faster) "good" else "bad",
                    title = "$name ${if (faster) "got faster" else "got slower"}",
                    detail = "Median ${WeekPatterns.hours(current)}, against " +
                        "${WeekPatterns.hours(previous)} in the ${facts.week.days} days " +
                        "before (${WeekPatterns.signed(change)}).",
                    chart = chart,
                )
            }
        }
        // Reached when previous is missing or zero, or when the change is too small.
        return Finding(
            kind = "speed",
            tone = "neutral",
            title = "$name: ${WeekPatterns.hours(current)}",
            detail = "The median over the window" +
                (if (previous != null) ", ${WeekPatterns.hours(previous)} the window before" else "") + ".",
            chart = chart,
        )
    }
}
