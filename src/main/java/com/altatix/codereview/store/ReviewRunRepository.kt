/*
 * Stores review runs as rows of ReviewRunsTable, one per run id, with the review log and the test
 * log kept as JSON text. A run is inserted whole by begin, then end overwrites its outcome and
 * costs, and tested attaches the test step's result to the newest run of a workspace and range.
 * Reads always filter by workspace and range, so a caller cannot reach another workspace's runs by
 * id alone. Listings skip decoding the logs; only the single-run read returns them.
 */
package com.altatix.codereview.store

import com.altatix.client.Json
import com.altatix.client.response.DraftLogLine
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/** The [ReviewRunStore] in the code-review database. */
class ReviewRunRepository(private val db: SqliteDatabase) : ReviewRunStore {

    /**
     * Writes every column, including the starting test state and test log; a second begin with the
     * same id conflicts with the primary key on id.
     */
    override fun begin(run: ReviewRun) {
        db.write {
            ReviewRunsTable.insert {
                it[id] = run.id
                it[workspace] = run.workspace
                it[rangeKey] = run.range
                it[startedAt] = run.startedAt
                it[endedAt] = run.endedAt
                it[state] = run.state
                it[provider] = run.provider
                it[model] = run.model
                it[comments] = run.comments
                it[calls] = run.calls
                it[inputTokens] = run.inputTokens
                it[outputTokens] = run.outputTokens
                it[log] = Json.write(run.log)
                it[testState] = run.testState
                it[testLog] = Json.write(run.testLog)
            }
        }
    }

    /**
     * Leaves workspace, range, start time, provider, model and both test columns as begin wrote
     * them.
     */
    override fun end(id: String, ended: ReviewRun) {
        // Update only: a run that was never begun has nothing to record.
        db.write {
            ReviewRunsTable.update({ ReviewRunsTable.id eq id }) {
                it[endedAt] = ended.endedAt
                it[state] = ended.state
                it[comments] = ended.comments
                it[calls] = ended.calls
                it[inputTokens] = ended.inputTokens
                it[outputTokens] = ended.outputTokens
                it[log] = Json.write(ended.log)
            }
        }
    }

    override fun tested(workspace: String, range: String, state: String, log: List<DraftLogLine>): Boolean {
        // Newest means latest startedAt: with runs started at 100 and 200, the run started at 200
        // gets the test result; false when the range has no run.
        val newest = runs(workspace, range).firstOrNull() ?: return false
        db.write {
            ReviewRunsTable.update({ ReviewRunsTable.id eq newest.id }) {
                it[testState] = state
                it[testLog] = Json.write(log)
            }
        }
        return true
    }

    /**
     * Newest first; logs come back empty here to keep listings cheap.
     */
    override fun runs(workspace: String, range: String): List<ReviewRun> = db.read {
        ReviewRunsTable.selectAll()
            .where { (ReviewRunsTable.workspace eq workspace) and (ReviewRunsTable.rangeKey eq range) }
            .orderBy(ReviewRunsTable.startedAt, SortOrder.DESC)
            .map { it.runOf(logs = false) }
    }

    /**
     * Null when the id exists but belongs to another workspace or range.
     */
    override fun run(workspace: String, range: String, id: String): ReviewRun? = db.read {
        ReviewRunsTable.selectAll()
            .where { (ReviewRunsTable.id eq id) and (ReviewRunsTable.workspace eq workspace) and (ReviewRunsTable.rangeKey eq range) }
            .firstOrNull()
            ?.runOf(logs = true)
    }

    /**
     * True only when a row matching all three keys was removed.
     */
    override fun delete(workspace: String, range: String, id: String): Boolean = db.write {
        ReviewRunsTable.deleteWhere {
            (ReviewRunsTable.id eq id) and (ReviewRunsTable.workspace eq workspace) and (ReviewRunsTable.rangeKey eq range)
        } > 0
    }

    /**
     * With logs false, both log lists are empty whatever the row holds.
     */
    private fun ResultRow.runOf(logs: Boolean) = ReviewRun(
        id = this[ReviewRunsTable.id],
        workspace = this[ReviewRunsTable.workspace],
        range = this[ReviewRunsTable.rangeKey],
        startedAt = this[ReviewRunsTable.startedAt],
        endedAt = this[ReviewRunsTable.endedAt],
        state = this[ReviewRunsTable.state],
        provider = this[ReviewRunsTable.provider],
        model = this[ReviewRunsTable.model],
        comments = this[ReviewRunsTable.comments],
        calls = this[ReviewRunsTable.calls],
        inputTokens = this[ReviewRunsTable.inputTokens],
        outputTokens = this[ReviewRunsTable.outputTokens],
        log = if (logs) this[ReviewRunsTable.log].lines() else emptyList(),
        testState = this[ReviewRunsTable.testState],
        testLog = if (logs) this[ReviewRunsTable.testLog].lines() else emptyList(),
    )

    /**
     * Text that does not parse as a list of log lines reads as an empty list instead of failing
     * the whole read.
     */
    private fun String.lines(): List<DraftLogLine> =
        runCatching { Json.mapper.readValue(this, Array<DraftLogLine>::class.java).toList() }.getOrDefault(emptyList())
}
