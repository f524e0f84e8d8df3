package com.altatix.client.response.github

/** A delivery retro of a window: the patterns counted from the data and the parts the model wrote. */
data class DeliveryRetroResponse(
    val start: String,
    val end: String,
    val patterns: List<RetroPattern>,
    val aiEnabled: Boolean,
    val parts: List<RetroPart>,
)

/** A pattern counted from the window, with its evidence and chart; [tone] says whether it is good or bad. */
data class RetroPattern(
    val id: String,
    val kind: String,
    val tone: String,
    val title: String,
    val detail: String,
    val pulls: List<Int>,
    val people: List<String>,
    val chartType: String,
    val chartValues: List<Double?>,
    val chartLabels: List<String>,
    val chartDomain: String,
)

/** One part of the retro (`well`, `notWell`, `insights` or `actions`); [status] is `none`, `ready` or `stale`. */
data class RetroPart(
    val part: String,
    val status: String,
    val points: List<RetroPoint> = emptyList(),
    /** When the points were written, epoch millis. */
    val writtenAt: Long? = null,
)

/** One point of a part, with the patterns, pull requests and people it cites. */
data class RetroPoint(
    val title: String,
    val detail: String,
    val why: String?,
    val owner: String?,
    val patterns: List<String>,
    val pulls: List<Int>,
    val people: List<String>,
)
