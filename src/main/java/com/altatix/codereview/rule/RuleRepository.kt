/*
 * Keeps review rules per workspace in ReviewRulesTable, with reads inside `db.read` and changes
 * inside `db.write`. `rules` returns a workspace's rows oldest first and splits the paths column
 * back into a list. `save` updates the row matching both workspace and id, or inserts it when
 * nothing matched. `delete` reports whether any row was removed.
 */
package com.altatix.codereview.rule

import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Team rule storage. A rule's `paths` live in one column, separated by newlines.
 */
class RuleRepository(private val db: SqliteDatabase) : RuleStore {

    /**
     * Rows sort by `createdAt`, which only the insert branch of `save` sets, so an edited rule
     * keeps its place. An empty paths column comes back as an empty list because blank lines are
     * dropped.
     */
    override fun rules(workspace: String): List<ReviewRule> = db.read {
        ReviewRulesTable.selectAll()
            .where { ReviewRulesTable.workspace eq workspace }
            .orderBy(ReviewRulesTable.createdAt)
            .map { row ->
                ReviewRule(
                    id = row[ReviewRulesTable.id],
                    title = row[ReviewRulesTable.title],
                    text = row[ReviewRulesTable.text],
                    paths = row[ReviewRulesTable.paths].lines().filter { it.isNotBlank() },
                    enabled = row[ReviewRulesTable.enabled],
                )
            }
    }

    override fun save(workspace: String, rule: ReviewRule) = db.write {
        // Matching on workspace as well as id means a rule with the same id in another workspace
        // is never overwritten.
        val mine = (ReviewRulesTable.workspace eq workspace) and (ReviewRulesTable.id eq rule.id)

        val changed = ReviewRulesTable.update({ mine }) {
            it[title] = rule.title
            it[text] = rule.text
            it[paths] = rule.paths.joinToString("\n")
            it[enabled] = rule.enabled
        }

        // A zero row count from the update means no row matched, so the rule is inserted with the
        // current time as its creation stamp.
        if (changed == 0) {
            ReviewRulesTable.insert {
                it[id] = rule.id
                it[ReviewRulesTable.workspace] = workspace
                it[title] = rule.title
                it[text] = rule.text
                it[paths] = rule.paths.joinToString("\n")
                it[enabled] = rule.enabled
                it[createdAt] = System.currentTimeMillis()
            }
        }
    }

    /**
     * True only when at least one row matching both workspace and id was deleted.
     */
    override fun delete(workspace: String, id: String): Boolean = db.write {
        ReviewRulesTable.deleteWhere {
            (ReviewRulesTable.workspace eq workspace) and (ReviewRulesTable.id eq id)
        } > 0
    }
}
