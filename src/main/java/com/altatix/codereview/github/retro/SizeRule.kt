/*
 * Flags pull requests whose added plus deleted lines reach GitHubWeek.LARGE_LINES and whose stage
 * is not "closed", and returns at most one size Finding. If none are large but the week has pulls,
 * it gives a "good" finding with a trend chart of median lines per window. Otherwise it lists the
 * large pulls, largest first, with one bar per pull.
 */
package com.altatix.codereview.github.retro

import com.altatix.codereview.github.week.GitHubWeek

/**
 * Open or merged changes too large to review well, judged against a
 * 1000-line threshold.
 */
object SizeRule : WeekRule {
    override fun find(facts: WeekFacts): List<Finding> {
        val week = facts.week
        val pulls = week.pulls
        // Sorting by total lines, largest first, is what lets large[0] below be the biggest
        // change.
        val large = pulls.filter { it.additions + it.deletions >= GitHubWeek.LARGE_LINES && it.stage != "closed" }
            .sortedByDescending { it.additions + it.deletions }

        if (large.isEmpty()) {
            // A week with no pulls at all gets no finding, so "None of the 0" is never shown.
            if (pulls.isEmpty()) return emptyList()
            return listOf(
                Finding(
                    kind = "size",
                    tone = "good",
                    title = "Small pull requests",
                    detail = "None of the ${pulls.size} changed 1000 lines or more.",
                    chart = PatternChart(
                        kind = "trend",
                        values = week.trends.windows.map { it.medianLines?.toDouble() },
                        labels = week.trends.windows.map { it.start },
                        unit = "lines",
                    ),
                )
            )
        }

        // Safe to index because large is non-empty here, and the sort puts the largest first.
        val largest = large[0]
        // Integer test for "at least a quarter are large". For example, 3 large of 12 gives 12 >=
        // 12, so the tone is bad; 2 of 12 gives 8 < 12, so it is neutral.
        val frequent = large.size * 4 >= pulls.size
        return listOf(
            Finding(
                kind = "size",
                tone = if (frequent) "bad" else "neutral",
                title = "${large.size} pull requests too large to review well",
                detail = "${large.size} of ${pulls.size} changed 1000 lines or more; " +
                    "the largest, #${largest.number}, changed ${largest.additions + largest.deletions}.",
                pulls = large.map { it.number },
                chart = PatternChart(
                    kind = "bars",
                    values = large.map { (it.additions + it.deletions).toDouble() },
                    labels = large.map { "#${it.number}" },
                    unit = "lines",
                ),
            )
        )
    }
}
