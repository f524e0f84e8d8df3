package com.altatix.codereview.github.retro

/** Chart the finding would show (`none` when there is nothing to plot). */
class PatternChart(val kind: String, val values: List<Double?> = emptyList(), val labels: List<String> = emptyList(), val unit: String = "count") {

    companion object {
        val NONE: PatternChart = PatternChart("none")
    }
}
