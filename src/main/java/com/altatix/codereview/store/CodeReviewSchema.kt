package com.altatix.codereview.store

import com.altatix.codereview.rule.ReviewRulesTable
import com.altatix.codereview.tuning.RepoRulesTable
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.Table

/**
 * The code-review cache schema, stored in the `codereview` database file.
 */
object CodeReviewSchema {

    /**
     * The cache's six tables, registered only from here.
     */
    val schema: SqliteDatabase.Schema = SqliteDatabase.Schema(
        tables = listOf<Table>(
            ReviewDraftsTable,
            DraftCommentsTable,
            DraftHistoryTable,
            ReviewRulesTable,
            RepoRulesTable,
            ReviewRunsTable,
        ),
        filename = "codereview",
        version = 4,
    )
}
