package com.altatix.codereview.tuning

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/** Backing store for per-repo (workspace-keyed) rule tuning, serialized whole into one [document].
 *  The document is (de)serialized with Jackson, so no nested schema is needed; [workspace] is the
 *  primary key and [updatedAt] records the last write. */
internal object RepoRulesTable : Table("repo_rules") {
    val workspace = varchar("workspace", 1024)
    val document = text("document")
    val updatedAt = long("updated_at")

    override val primaryKey = PrimaryKey(workspace)
}
