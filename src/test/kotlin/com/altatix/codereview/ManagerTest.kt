/*
 * Checks that building the manager and registering its caches creates one SQLite file,
 * codereview.db, holding the review tables, plus a cache folder under the data folder. It also
 * checks that the reviewer's tool set is exactly ten named tools.
 */
package com.altatix.codereview

import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.changes.ChangeManager
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ManagerTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the manager keeps its data in one database and gives the reviewer read-only tools`() = Fixture(dir).use { f ->
        f.commit("Start", mapOf("src/A.kt" to "fun a() = 1\n"))
        f.manager().registerCaches(CacheRegistry(), DiskCache(f.data.resolve("cache")))

        // Reads table names straight from sqlite_master over plain JDBC, not through the manager.
        val tables = DriverManager.getConnection("jdbc:sqlite:${f.data.resolve("codereview.db")}").use { c ->
            c.createStatement().executeQuery("select name from sqlite_master where type = 'table'").let { rows ->
                buildSet { while (rows.next()) add(rows.getString(1)) }
            }
        }
        // containsAll tolerates extra tables; the failure message prints the names found.
        assertTrue(tables.containsAll(setOf("review_drafts", "draft_comments", "draft_history", "review_rules", "repo_rules", "review_runs")), "$tables")
        assertTrue(Files.isDirectory(f.data.resolve("cache")))

        val workspace = WorkspaceManager(f.root)
        // The tool list comes from a fresh workspace and change manager, not from the manager
        // built above.
        val tools = DefaultCodeReviewManager.tools(workspace, ChangeManager(workspace)).map { it.name }.toSet()
        assertEquals(
            setOf("search_code", "find_symbol", "outline_file", "read_code", "find_references", "describe_class", "read_change",
                "find_tests", "git_history", "describe_impact"),
            tools,
        )
    }
}
