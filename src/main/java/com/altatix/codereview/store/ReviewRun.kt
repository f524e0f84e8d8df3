package com.altatix.codereview.store

import com.altatix.client.response.DraftLogLine

/**
 * A review run. A new run starts in the [RUNNING] state; [log] and [testLog]
 * hold the log lines recorded for the review and its test step.
 */
data class ReviewRun(
    val id: String,
    val workspace: String,
    val range: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val state: String = RUNNING,
    val provider: String? = null,
    val model: String? = null,
    val comments: Int = 0,
    val calls: Int = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val log: List<DraftLogLine> = emptyList(),
    val testState: String? = null,
    val testLog: List<DraftLogLine> = emptyList(),
) {
    companion object { const val RUNNING = "running" }
}
