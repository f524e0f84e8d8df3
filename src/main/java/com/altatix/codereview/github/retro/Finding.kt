package com.altatix.codereview.github.retro

import com.altatix.client.response.github.RetroPattern

/** One pattern found in a period. [pulls] and [people] carry the evidence (real PR and people). */
class Finding(
    val kind: String,
    val tone: String,
    val title: String,
    val detail: String,
    val pulls: List<Int> = emptyList(),
    val people: List<String> = emptyList(),
    val chart: PatternChart = PatternChart.NONE,
) {

    /** Converts to the transport record, giving it the given id. */
    fun pattern(id: String): RetroPattern = RetroPattern(
        id = id, kind = kind, tone = tone,
        title = title, detail = detail,
        pulls = pulls, people = people,
        chartType = chart.kind, chartValues = chart.values, chartLabels = chart.labels,
        chartDomain = chart.unit,
    )
}
