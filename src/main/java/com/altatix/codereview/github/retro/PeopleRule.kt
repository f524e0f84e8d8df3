/*
 * Turns one week's facts into at most two people findings: merge spread across authors, then
 * review spread across members. Each check ranks people by count, highest first, and judges the
 * top share against WeekPatterns.MOST. A check with nothing to report returns null, and find drops
 * it.
 */
package com.altatix.codereview.github.retro

/** Who merged, and who reviewed -- the people-shaped findings. */
object PeopleRule : WeekRule {

    override fun find(facts: WeekFacts): List<Finding> = listOfNotNull(merges(facts), reviews(facts))

    // One person merging most of the pulls is a bad sign; merges spread across people are a good one.
    private fun merges(facts: WeekFacts): Finding? {
        // Pulls with no author are counted together as "unknown"; authors a, a, b, null give [(a,
        // 2), (b, 1), (unknown, 1)].
        val grouped = facts.merged.groupingBy { it.author ?: "unknown" }
            .eachCount()
            .entries.sortedByDescending { it.value }
        val chart = PatternChart("bars", grouped.map { it.value.toDouble() }, grouped.map { it.key })
        // With no merged pulls there is nothing to judge.
        val top = grouped.firstOrNull() ?: return null
        val share = WeekPatterns.percent(top.value, facts.merged.size)
        return when {
            // The bad case needs at least four merges, so a single merge by one person is not
            // flagged, and it is checked before the spread case.
            facts.merged.size >= 4 && share >= WeekPatterns.MOST -> Finding(
                "people", "bad", "One person merged most of it",
                "${top.key} merged ${top.value} of ${facts.merged.size} ($share%).",
                people = listOf(top.key), chart = chart,
            )

            grouped.size >= 2 -> Finding(
                "people", "good", "Work spread across people",
                "${grouped.size} people merged; the most by one person was ${top.value} of ${facts.merged.size}.",
                people = grouped.map { it.key }, chart = chart,
            )

            else -> null
        }
    }

    // Review concentration is only judged when every member's reviews were counted.
    private fun reviews(facts: WeekFacts): Finding? {
        val people = facts.week.people
        // One uncounted member would make the total and every share wrong, so the whole check is
        // skipped.
        if (people.any { it.reviews == null }) return null
        val given = people.mapNotNull { m -> m.reviews?.takeIf { it > 0 }?.let { m.login to it } }
            .sortedByDescending { it.second }
        val total = given.sumOf { it.second }
        val top = given.firstOrNull()
        return when {
            top != null && total >= 4 && WeekPatterns.percent(top.second, total) >= WeekPatterns.MOST -> {
                val share = WeekPatterns.percent(top.second, total)
                val chart = PatternChart("bars", given.map { it.second.toDouble() }, given.map { it.first })
                Finding(
                    "people", "bad", "One person does most reviews",
                    "${top.first} gave ${top.second} of $total reviews ($share%).",
                    people = listOf(top.first), chart = chart,
                )
            }

            // Reached when no member has a count above zero; a week with no merged pulls is not
            // flagged.
            total == 0 && facts.merged.isNotEmpty() -> Finding(
                "people", "bad", "Nobody reviewed",
                "No one reviewed anyone else's pull request in these ${facts.week.days} days.",
            )

            else -> null
        }
    }
}
