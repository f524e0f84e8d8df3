/*
 * Declares the Exposed schema for the review_drafts table, one row per workspace and range key,
 * holding a draft's summary, counts and timestamps plus nullable settings and outcome columns.
 */
package com.altatix.codereview.store

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * A saved review draft, keyed by `(workspace, range_key)`, together with the
 * review settings and outcome metadata stored alongside it.
 */
object ReviewDraftsTable : Table("review_drafts") {
    val workspace = varchar("workspace", 1024)
    val rangeKey = varchar("range_key", 100)
    val summary = text("summary")
    val event = varchar("event", 20)
    /**
     * Nullable columns may be left unset on insert, while the non-null ones here need a value.
     */
    val pullRequest = integer("pull_request").nullable()
    val postedUrl = varchar("posted_url", 500).nullable()
    val postedAt = long("posted_at").nullable()
    val model = varchar("model", 120).nullable()
    val cases = integer("cases")
    val threads = integer("threads")
    val updatedAt = long("updated_at")

    // ── Settings + outcome metadata ────────────────────────────────────────
    val strictness = varchar("strictness", 20).nullable()
    val personas = varchar("personas", 300).nullable()
    val proposed = integer("proposed").nullable()
    val dropped = text("dropped").nullable()
    val omitted = text("omitted").nullable()
    val walk = text("walk").nullable()
    val provider = varchar("provider", 20).nullable()
    val requirements = text("requirements").nullable()

    /**
     * Pairing both columns as the key lets one workspace hold many drafts, but only one per range
     * key.
     */
    override val primaryKey = PrimaryKey(workspace, rangeKey)
}
