/*
 * Turns a week's features into at most one scope finding that compares finished with open features
 * and charts their shares.
 */
package com.altatix.codereview.github.retro

/**
 * How much of what got touched was actually finished.
 */
object ScopeRule : WeekRule {
    override fun find(facts: WeekFacts): List<Finding> {
        val week = facts.week
        val features = week.features
        // With no features, no finding is produced.
        if (features.isEmpty()) return emptyList()

        val done = features.count { it.status == "done" }
        // Features with any other status count only toward the chart's Other share.
        val underway = features.count { it.status == "progress" || it.status == "started" }

        // Tone is bad only when open work exceeds twice the done count and reaches four: 1 done
        // with 4 under way is bad, while 2 done with 4 under way stays neutral.
        return listOf(
            Finding(
                kind = "scope",
                tone = if (underway > done * 2 && underway >= 4) "bad" else "neutral",
                title = "$done features done, $underway under way",
                detail = "Of ${features.size} features touched, $done finished and " +
                    "$underway still open.",
                chart = PatternChart(
                    kind = "share",
                    values = listOf(
                        done.toDouble(),
                        underway.toDouble(),
                        (features.size - done - underway).toDouble(),
                    ),
                    labels = listOf("Done", "Under way", "Other"),
                ),
            )
        )
    }
}
