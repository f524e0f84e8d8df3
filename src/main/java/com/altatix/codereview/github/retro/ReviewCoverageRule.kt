/*
 * Turns one window's merged pull requests into a single review-coverage finding, graded bad, good
 * or neutral, with a two-slice chart and the unreviewed pull request numbers. A merge counts as
 * unreviewed when its firstReviewHours is null.
 */
package com.altatix.codereview.github.retro

/**
 * Review coverage: the share of merged pull requests that had no review by someone else.
 */
object ReviewCoverageRule : WeekRule {
    override fun find(facts: WeekFacts): List<Finding> {
        val merged = facts.merged
        // With no merges there is nothing to grade, so no finding is returned at all.
        if (merged.isEmpty()) return emptyList()
        val unreviewed = merged.filter { it.firstReviewHours == null }
        val share = WeekPatterns.percent(unreviewed.size, merged.size)
        // Values follow the label order, reviewed first; for example, 10 merges with 3 unreviewed
        // give 7.0 and 3.0.
        val split =
            PatternChart(
                kind = "share",
                values = listOf((merged.size - unreviewed.size).toDouble(), unreviewed.size.toDouble()),
                labels = listOf("Reviewed", "No review"),
            )
        val numbers = unreviewed.map { it.number }
        return listOf(
            when {
                // Branches are tried in order, so the MOST threshold wins before the all-reviewed
                // case; the good finding lists no numbers.
                share >= WeekPatterns.MOST ->
                    Finding(
                        "review",
                        "bad",
                        "Most merges had no review",
                        "${unreviewed.size} of ${merged.size} merged pull requests ($share%) " +
                            "had no review by someone else on GitHub.",
                        numbers,
                        chart = split,
                    )
                unreviewed.isEmpty() ->
                    Finding(
                        "review",
                        "good",
                        "Every merge was reviewed",
                        "All ${merged.size} merged pull requests had a review by someone else first.",
                        chart = split,
                    )
                else ->
                    Finding(
                        "review",
                        "neutral",
                        "Some merges had no review",
                        "${unreviewed.size} of ${merged.size} merged pull requests ($share%) " +
                            "had no review by someone else.",
                        numbers,
                        chart = split,
                    )
            },
        )
    }
}
