/*
 * Maps the review_rules table for Exposed: rules keyed by a 40-character id, indexed by workspace,
 * with title, text, paths, an enabled flag and a creation time.
 */
package com.altatix.codereview.rule

import org.jetbrains.exposed.v1.core.Table

object ReviewRulesTable : Table("review_rules") {
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024).index()
    val title = varchar("title", 120)
    val text = text("text")
    val paths = text("paths")
    val enabled = bool("enabled")
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
