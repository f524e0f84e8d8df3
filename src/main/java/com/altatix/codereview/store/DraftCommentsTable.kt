/*
 * Declares the Exposed table that stores staged review comments, one row per comment keyed by a
 * 40-character text id. Each row records its workspace, range key, file location, body and review
 * metadata as columns.
 */
package com.altatix.codereview.store

import org.jetbrains.exposed.v1.core.Table

/** One staged comment. */
object DraftCommentsTable : Table("draft_comments") {
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024)
    /**
     * Of all these columns, only range_key gets a secondary index, so lookups by range avoid a
     * full scan.
     */
    val rangeKey = varchar("range_key", 100).index()
    val file = varchar("file", 1024)
    val side = varchar("side", 8)
    val line = integer("line")
    val startLine = integer("start_line").nullable()
    val body = text("body")
    val severity = varchar("severity", 20)
    val origin = varchar("origin", 80)
    val originLabel = varchar("origin_label", 300).nullable()
    val persona = varchar("persona", 40).nullable()
    val evidence = text("evidence").nullable()
    val status = varchar("status", 20)
    val edited = bool("edited")
    val posted = bool("posted")
    val position = integer("position")

    override val primaryKey = PrimaryKey(id)
}
