package com.altatix.codereview.store

import org.jetbrains.exposed.v1.core.Table

/**
 * A review run: when it ran, what it cost and what it logged, with the test step's outcome.
 * The logs are JSON lists of log lines.
 */
object ReviewRunsTable : Table("review_runs") {
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024)
    val rangeKey = varchar("range_key", 100).index()
    val startedAt = long("started_at")
    val endedAt = long("ended_at").nullable()
    val state = varchar("state", 20)
    val provider = varchar("provider", 20).nullable()
    val model = varchar("model", 120).nullable()
    val comments = integer("comments")
    val calls = integer("calls")
    val inputTokens = long("input_tokens")
    val outputTokens = long("output_tokens")
    val log = text("log")
    val testState = varchar("test_state", 20).nullable()
    val testLog = text("test_log")

    override val primaryKey = PrimaryKey(id)
}
