/*
 * Exercises three storage layers: an in-memory cache that revalidates stale entries through a
 * fetch callback carrying the last ETag, a disk cache whose named spaces drop files by idle age
 * and by version, and a SQLite database reopened with a schema that gained a column. Time and file
 * age are set by hand, through an injected clock or by rewriting modification times, so expiry is
 * checked without waiting.
 */
package com.altatix.cache

import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Duration
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.junit.jupiter.api.io.TempDir

class StorageTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a stale answer is asked again with its ETag and kept when unchanged`() = runBlocking {
        // The clock the cache reads, in nanoseconds; the test moves it forward with
        // Duration.toNanos so freshness changes on demand.
        var now = 0L
        // Collects the ETag each fetch receives, null whenever the cache holds nothing to
        // revalidate; the final assertion checks the whole sequence.
        val asked = mutableListOf<String?>()
        val cache = RevalidatingCache<String, String>(CoroutineScope(SupervisorJob()), MemoryPolicy(4), { now })
        val fresh = Duration.ofSeconds(60)
        var answer: RevalidatingCache.Answer<String> = RevalidatingCache.Answer.Changed("first", "e1", fresh)
        val fetch: suspend (String?) -> RevalidatingCache.Answer<String> = { asked += it; answer }

        assertEquals("first", cache.get("k", false, fetch))
        now += Duration.ofSeconds(30).toNanos()
        assertEquals("first", cache.get("k", false, fetch)) // still fresh: not asked

        // Thirty seconds plus thirty-one puts the entry at 61 s, past its 60 s freshness, so the
        // next get must call fetch.
        now += Duration.ofSeconds(31).toNanos()
        answer = RevalidatingCache.Answer.Unchanged(fresh)
        assertEquals("first", cache.get("k", false, fetch)) // stale: asked with its ETag, 304
        assertEquals("first", cache.get("k", false, fetch)) // fresh again for another minute

        answer = RevalidatingCache.Answer.Changed("second", "e2", fresh)
        assertEquals("second", cache.get("k", true, fetch)) // a refresh asks even when fresh
        // The second "e1" in the expected list comes from the forced refresh, which still sends
        // the ETag kept through the 304; the trailing null follows this invalidateAll.
        cache.invalidateAll()
        assertEquals("second", cache.get("k", false, fetch)) // nothing kept: asked without an ETag
        assertEquals(listOf(null, "e1", "e1", null), asked)
    }

    @Test
    fun `files unread past the idle time and files of another version are gone`() {
        // Fourteen days of idle time; the files are backdated by fifteen days to pass it.
        val idle = DiskPolicy(Duration.ofDays(14))
        val space = DiskCache(dir).space("Code Review · static analysis", 1, idle)
        space.put("/repo", "a..b", byteArrayOf(1, 2))
        space.put("/repo", "c..d", byteArrayOf(3))
        assertContentEquals(byteArrayOf(1, 2), space.get("/repo", "a..b"))

        // The test expects the space's display name to become this lowercase, hyphenated folder
        // name.
        val folder = dir.resolve("code-review-static-analysis")
        val old = FileTime.fromMillis(System.currentTimeMillis() - Duration.ofDays(15).toMillis())
        // Lists only value files, skipping dot-named entries the space keeps beside them.
        val values = { folder.listDirectoryEntries().filter { !it.name.startsWith(".") } }
        values().forEach { Files.setLastModifiedTime(it, old) }
        assertNull(space.get("/repo", "a..b")) // read past its idle time: deleted

        // Only the unread entry is left. Renewing its time lets a new DiskCache over the same
        // directory find it, while version 2 of the same space returns null for it.
        Files.setLastModifiedTime(values().single(), FileTime.fromMillis(System.currentTimeMillis()))
        assertContentEquals(byteArrayOf(3), DiskCache(dir).space("Code Review · static analysis", 1, idle).get("/repo", "c..d"))
        assertNull(DiskCache(dir).space("Code Review · static analysis", 2, idle).get("/repo", "c..d"))
    }

    /**
     * ThingsBefore and ThingsAfter map the same table name, so they describe one table at two
     * schema versions.
     */
    object ThingsBefore : Table("things") {
        val id = varchar("id", 20)
        override val primaryKey = PrimaryKey(id)
    }

    object ThingsAfter : Table("things") {
        val id = varchar("id", 20)
        val note = text("note").nullable()
        override val primaryKey = PrimaryKey(id)
    }

    @Test
    fun `a column a table gained is added and its rows stay`() {
        val file = dir.resolve("data/test.db")
        val before = SqliteDatabase.open(file, SqliteDatabase.Schema(listOf(ThingsBefore), "test", 1))
        before.write { ThingsBefore.insert { it[id] = "kept" } }

        // Opening the same file at schema version 2 with the extra nullable column must keep the
        // old row, read its note as null, and then accept writes to the new column.
        val after = SqliteDatabase.open(file, SqliteDatabase.Schema(listOf(ThingsAfter), "test", 2))
        val rows = after.read { ThingsAfter.selectAll().map { it[ThingsAfter.id] to it[ThingsAfter.note] } }
        assertEquals(listOf("kept" to null), rows)
        after.write { ThingsAfter.update({ ThingsAfter.id eq "kept" }) { it[note] = "noted" } }
        assertEquals("noted", after.read { ThingsAfter.selectAll().single()[ThingsAfter.note] })
    }
}
