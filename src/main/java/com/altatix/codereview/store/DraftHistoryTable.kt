/*
 * Declares the Exposed table for whole-draft history rows, each tied to a workspace and an indexed
 * range key, with a creation time and reason.
 */
package com.altatix.codereview.store

import org.jetbrains.exposed.v1.core.Table

/**
 * Whole-draft history. `snapshot` holds a serialized [DraftSnapshot].
 */
object DraftHistoryTable : Table("draft_history") {
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024)
    val rangeKey = varchar("range_key", 100).index()
    val createdAt = long("created_at")
    val reason = varchar("reason", 20)
    val snapshot = text("snapshot")

    override val primaryKey = PrimaryKey(id)
}
