/*
 * Keeps one JSON document of RepoRules per workspace in a SQLite table through Exposed, reading
 * inside db.read and writing inside db.write. get finds the workspace's row and deserializes its
 * document. put serializes the rules, then updates the row or inserts one when none exists.
 */
package com.altatix.codereview.tuning

import com.altatix.client.Json
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/** The Exposed/SQLite-backed [RepoRuleStore]; one full-document row per workspace. */
internal class RepoRuleRepository(private val db: SqliteDatabase) : RepoRuleStore {

    // A missing row or an unreadable document yields empty rules.
    override fun get(workspace: String): RepoRules = db.read {
        val row = RepoRulesTable.selectAll()
            .where { RepoRulesTable.workspace eq workspace }
            .firstOrNull()
        row?.let {
            // runCatching turns any parse failure into null, so a stored document that does not
            // map onto RepoRules falls through to the default RepoRules() instead of throwing.
            runCatching { Json.mapper.readValue(it[RepoRulesTable.document], RepoRules::class.java) }
                .getOrNull()
        } ?: RepoRules()
    }

    // Update the existing row; insert one when none matched.
    override fun put(workspace: String, rules: RepoRules) {
        db.write {
            // Serialized once, so the update and the fallback insert store identical text.
            val json = Json.mapper.writeValueAsString(rules)
            val updated = RepoRulesTable.update({ RepoRulesTable.workspace eq workspace }) {
                it[document] = json
                it[updatedAt] = System.currentTimeMillis()
            }
            // update returns the number of affected rows; zero means this workspace has no row
            // yet.
            if (updated == 0) {
                RepoRulesTable.insert {
                    it[RepoRulesTable.workspace] = workspace
                    it[document] = json
                    it[updatedAt] = System.currentTimeMillis()
                }
            }
        }
    }
}
