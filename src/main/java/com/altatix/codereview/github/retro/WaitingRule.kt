/*
 * Turns a week's attention entries into at most three review-delay findings: long waits, pulls
 * stalled after changes were asked, and per-person review queues. Each group is filtered from
 * facts.week.attention by its kind string, and an empty group yields no finding because takeIf
 * returns null and listOfNotNull drops it.
 */
package com.altatix.codereview.github.retro

object WaitingRule : WeekRule {
    override fun find(facts: WeekFacts): List<Finding> {
        val attention = facts.week.attention
        // Entries with null hours count as 0.0, so they never pass the threshold.
        val waiting = attention.filter { it.kind == "waiting" && (it.hours ?: 0.0) >= WAIT_HOURS }
        val stalled = attention.filter { it.kind == "stalled" }
        // Queue entries without a login are dropped here, so the chart's values and labels stay
        // the same length.
        val queues = attention.filter { it.kind == "queue" && it.login != null }

        // Findings keep this order; two waiting pulls and no other entries give one finding.
        return listOfNotNull(
            waiting.takeIf { it.isNotEmpty() }?.let { pulls ->
                Finding(
                    kind = "waiting",
                    tone = "bad",
                    title = "${pulls.size} waiting two days or more for review",
                    detail = pulls.joinToString("; ") { "#${it.number} for ${WeekPatterns.hours(it.hours ?: 0.0)}" } + ".",
                    pulls = pulls.mapNotNull { it.number },
                    chart = PatternChart(
                        kind = "bars",
                        values = pulls.map { it.hours },
                        labels = pulls.map { "#${it.number}" },
                        unit = "hours",
                    ),
                )
            },
            stalled.takeIf { it.isNotEmpty() }?.let { pulls ->
                Finding("waiting", "bad", "${pulls.size} stalled after changes were asked", pulls.joinToString("; ") { "#${it.number}" } + ".", pulls = pulls.mapNotNull { it.number })
            },
            queues.takeIf { it.isNotEmpty() }?.let { pulls ->
                Finding(
                    kind = "waiting",
                    tone = "bad",
                    title = "Review requests pile up on a few people",
                    detail = pulls.joinToString("; ") { "${it.login} has ${it.count} waiting on them" } + ".",
                    people = pulls.mapNotNull { it.login },
                    chart = PatternChart(
                        kind = "bars",
                        values = pulls.map { it.count?.toDouble() },
                        labels = pulls.mapNotNull { it.login },
                    ),
                )
            },
        )
    }

    /**
     * Forty-eight hours matches the "two days or more" title wording.
     */
    private const val WAIT_HOURS = 48.0
}
