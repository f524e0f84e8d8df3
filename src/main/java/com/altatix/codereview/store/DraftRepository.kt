/*
 * Persists code-review drafts in SQLite, keyed by workspace and range: one draft row per key, an
 * ordered list of comment rows, and a history table of JSON snapshots. Reads turn rows into
 * `Draft` and `DraftComment`, decoding JSON columns leniently so that bad or missing JSON becomes
 * an empty list or null. The destructive writes `replace`, `restore` and `clear` call `archive`
 * first, inside the same `db.write` block, so the state they overwrite can be restored later
 * through `history` and `restore`. Comment order comes from an integer position assigned at insert
 * time, and appended comments always take the next free position.
 */
package com.altatix.codereview.store

import com.altatix.client.Json
import com.altatix.client.response.CommentEvidence
import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.WalkStepResponse
import com.altatix.sqlite.SqliteDatabase
import java.util.UUID
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.notInList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Implements `DraftStore`. Every query filters on workspace and range key, so separate ranges in
 * one workspace never see each other's drafts or comments; only `reviewed` and the comment half of
 * `markPosted` match on workspace without range.
 */
class DraftRepository(private val db: SqliteDatabase) : DraftStore {

    /**
     * Returns the first matching draft row, or null when the range has never been generated or
     * commented on.
     */
    override fun draft(workspace: String, range: String): Draft? = db.read {
        ReviewDraftsTable.selectAll()
            .where { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq range) }
            .firstOrNull()
            ?.draftOf()
    }

    /**
     * Ordered by the stored position, ascending. Positions can have gaps after deletes, so this is
     * sort order, not an index.
     */
    override fun comments(workspace: String, range: String): List<DraftComment> = db.read {
        DraftCommentsTable.selectAll()
            .where { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq range) }
            .orderBy(DraftCommentsTable.position)
            .map { it.commentOf() }
    }

    /**
     * Personas are stored comma-joined. Splitting and dropping blanks turns "a,,b" into [a, b],
     * and a null column into an empty list. The JSON columns `walk` and `requirements` fall back
     * to an empty list when they are null or fail to parse, so a bad stored value never stops the
     * draft from loading.
     */
    private fun ResultRow.draftOf() = Draft(
        summary = this[ReviewDraftsTable.summary],
        event = this[ReviewDraftsTable.event],
        pullRequest = this[ReviewDraftsTable.pullRequest],
        postedUrl = this[ReviewDraftsTable.postedUrl],
        postedAt = this[ReviewDraftsTable.postedAt],
        model = this[ReviewDraftsTable.model],
        cases = this[ReviewDraftsTable.cases],
        threads = this[ReviewDraftsTable.threads],
        updatedAt = this[ReviewDraftsTable.updatedAt],
        strictness = this[ReviewDraftsTable.strictness],
        personas = this[ReviewDraftsTable.personas]?.split(',')?.filter { it.isNotBlank() } ?: emptyList(),
        proposed = this[ReviewDraftsTable.proposed],
        dropped = this[ReviewDraftsTable.dropped].list(),
        omitted = this[ReviewDraftsTable.omitted].list(),
        walk = this[ReviewDraftsTable.walk]?.let { runCatching { Json.mapper.readValue(it, Array<WalkStepResponse>::class.java).toList() }.getOrNull() }
            ?: emptyList(),
        provider = this[ReviewDraftsTable.provider],
        requirements = this[ReviewDraftsTable.requirements]?.let { runCatching { Json.mapper.readValue(it, Array<RequirementVerdictResponse>::class.java).toList() }.getOrNull() }
            ?: emptyList()
    )

    /**
     * Evidence is decoded by `evidenceOf`, which gives null both when the column is empty and when
     * its JSON does not parse.
     */
    private fun ResultRow.commentOf() = DraftComment(
        id = this[DraftCommentsTable.id],
        file = this[DraftCommentsTable.file],
        side = this[DraftCommentsTable.side],
        line = this[DraftCommentsTable.line],
        startLine = this[DraftCommentsTable.startLine],
        body = this[DraftCommentsTable.body],
        severity = this[DraftCommentsTable.severity],
        origin = this[DraftCommentsTable.origin],
        originLabel = this[DraftCommentsTable.originLabel],
        status = this[DraftCommentsTable.status],
        edited = this[DraftCommentsTable.edited],
        posted = this[DraftCommentsTable.posted],
        persona = this[DraftCommentsTable.persona],
        evidence = this[DraftCommentsTable.evidence].evidenceOf()
    )

    // Persist a generation: archive whatever was there first (so it is recoverable), then
    // in full mode wipe the comment set and the whole draft; in scoped mode- a
    // single-file regeneration- keep the comments of every other file and drop only
    // `scope`'s.
    override fun replace(workspace: String, range: String, scope: Set<String>?, draft: Draft, comments: List<DraftComment>) {
        db.write {
            // The reason tells history entries apart: "replaced" for a full generation, "file" for
            // a scoped one.
            archive(workspace, range, if (scope == null) "replaced" else "file")
            // With no scope the filter rejects every row, so `kept` is empty. With scope {a.kt}
            // and comments on a.kt and b.kt, `kept` holds only the b.kt ids.
            val kept = DraftCommentsTable.selectAll()
                .where { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq range) }
                .filter { scope != null && it[DraftCommentsTable.file] !in scope }
                .map { it[DraftCommentsTable.id] }
            // Deletes every comment of the range not in `kept`. In full mode `kept` is empty and
            // Exposed treats `notInList` on an empty list as always true, so the whole comment set
            // goes.
            DraftCommentsTable.deleteWhere {
                (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq range) and
                    (DraftCommentsTable.id notInList kept)
            }
            // A full generation replaces the whole draft. A per-file regeneration (scope)
            // keeps the shared review- its summary, its verdict and the acceptance-criteria
            // verdict- from the prior draft; the rest comes from the new generation.
            val previous = ReviewDraftsTable.selectAll()
                .where { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq range) }
                .firstOrNull()
            // `previous` must be read before this delete, because the row inserted next takes its
            // summary, event, posted fields and requirements from it.
            ReviewDraftsTable.deleteWhere {
                (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq range)
            }
            // True only for a scoped regeneration that has a prior draft. A scoped run on a range
            // with no draft row takes every field from the new generation.
            val keep = scope != null && previous != null
            ReviewDraftsTable.insert {
                it[ReviewDraftsTable.workspace] = workspace
                it[ReviewDraftsTable.rangeKey] = range
                // A kept summary wins only if it is non-blank. A prior blank summary, such as the
                // empty placeholder written by `add`, is replaced by the new one.
                it[ReviewDraftsTable.summary] = if (keep && !previous[ReviewDraftsTable.summary].isNullOrBlank()) {
                    previous[ReviewDraftsTable.summary]
                } else {
                    draft.summary
                }
                it[ReviewDraftsTable.event] = if (keep) previous[ReviewDraftsTable.event] else draft.event
                // A generation without a PR keeps the one already recorded.
                it[ReviewDraftsTable.pullRequest] = draft.pullRequest ?: previous?.get(ReviewDraftsTable.pullRequest)
                // A full generation clears the posted URL and time, so the new draft reads as not
                // yet posted; a scoped one keeps them.
                it[ReviewDraftsTable.postedUrl] = if (keep) previous[ReviewDraftsTable.postedUrl] else null
                it[ReviewDraftsTable.postedAt] = if (keep) previous[ReviewDraftsTable.postedAt] else null
                // The model is always the new generation's, even in scoped mode.
                it[ReviewDraftsTable.model] = draft.model
                // A scoped regen did not touch the review, so its provider is unchanged too.
                it[ReviewDraftsTable.provider] = if (keep) (previous[ReviewDraftsTable.provider] ?: draft.provider) else draft.provider
                // From here to `walk`, scoped mode also overwrites the prior values with the new
                // generation's, so counts, personas, dropped and omitted lists and the walk
                // reflect only the latest run.
                it[ReviewDraftsTable.cases] = draft.cases
                it[ReviewDraftsTable.threads] = draft.threads
                it[ReviewDraftsTable.updatedAt] = draft.updatedAt
                it[ReviewDraftsTable.strictness] = draft.strictness
                // Joined with commas to match the split in `draftOf`.
                it[ReviewDraftsTable.personas] = draft.personas.joinToString(",")
                it[ReviewDraftsTable.proposed] = draft.proposed
                it[ReviewDraftsTable.dropped] = Json.write(draft.dropped)
                it[ReviewDraftsTable.omitted] = Json.write(draft.omitted)
                it[ReviewDraftsTable.walk] = Json.write(draft.walk)
                // Keep the requirements verdict with the review- a per-file regen has
                // nothing to re-trace, so it carries forward.
                it[ReviewDraftsTable.requirements] = if (keep) previous[ReviewDraftsTable.requirements] else Json.write(draft.requirements)
            }
            // Fresh comments append after every surviving comment.
            val nextPosition = nextPosition(workspace, range)
            // Positions run on from `nextPosition` in list order. Survivors at 0 and 3 give 4, 5
            // and so on to the new comments.
            comments.forEachIndexed { index, comment -> insertComment(workspace, range, comment, nextPosition + index) }
        }
    }

    // Append one hand-written comment without touching anything generated. The review
    // row is created here, empty, when the user comments before any generation has run,
    // so the comment has somewhere to live.
    override fun add(workspace: String, range: String, comment: DraftComment) {
        db.write {
            // Computed before the placeholder insert; this touches only the comments table, so the
            // order does not matter.
            val position = nextPosition(workspace, range)
            // The placeholder is written only when no draft row exists, so an existing summary,
            // event and PR stay untouched. Columns not set here keep their table defaults.
            if (ReviewDraftsTable.selectAll()
                    .where { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq range) }
                    .empty()
            ) {
                ReviewDraftsTable.insert {
                    it[ReviewDraftsTable.workspace] = workspace
                    it[ReviewDraftsTable.rangeKey] = range
                    it[ReviewDraftsTable.summary] = ""
                    it[ReviewDraftsTable.event] = "comment"
                    it[ReviewDraftsTable.cases] = 0
                    it[ReviewDraftsTable.threads] = 0
                    it[ReviewDraftsTable.updatedAt] = System.currentTimeMillis()
                }
            }
            // The new comment lands after every existing comment of the range.
            insertComment(workspace, range, comment, position)
        }
    }

    // Only a text edit flips `edited`: accepting the original verbatim is still an
    // accepted finding, not a user edit.
    override fun updateComment(workspace: String, range: String, id: String, body: String?, status: String?): Boolean = db.write {
        // Returns true when a row with this id in this workspace and range was updated, false for
        // an unknown id. A null body or status leaves that column as it is.
        DraftCommentsTable.update({
            (DraftCommentsTable.workspace eq workspace) and
                (DraftCommentsTable.rangeKey eq range) and (DraftCommentsTable.id eq id)
        }) {
            if (body != null) {
                it[DraftCommentsTable.body] = body
                it[DraftCommentsTable.edited] = true
            }
            // A status change alone leaves `edited` unchanged.
            status?.let { s -> it[DraftCommentsTable.status] = s }
        } > 0
    }

    /**
     * Reports nothing back; deleting an unknown id is silently a no-op.
     */
    override fun deleteComment(workspace: String, range: String, id: String) = db.write {
        DraftCommentsTable.deleteWhere {
            (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq range) and (DraftCommentsTable.id eq id)
        }
        // Makes the block return Unit instead of the deleted-row count.
        Unit
    }

    /**
     * Each null argument leaves its column unchanged, so this cannot clear a PR number back to
     * null. If no draft row exists, nothing matches and no row is created.
     */
    override fun updateDraft(workspace: String, range: String, summary: String?, event: String?, pullRequest: Int?) = db.write {
        ReviewDraftsTable.update({
            (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq range)
        }) {
            if (summary != null) it[ReviewDraftsTable.summary] = summary
            if (event != null) it[ReviewDraftsTable.event] = event
            if (pullRequest != null) it[ReviewDraftsTable.pullRequest] = pullRequest
            // Bumped on every call, even when all three arguments are null, which moves the range
            // to the top of `reviewed`.
            it[ReviewDraftsTable.updatedAt] = System.currentTimeMillis()
        }
        Unit
    }

    /**
     * Lists only ranges that have a draft row, newest first by `updatedAt`. Comments of a range
     * without a draft row are counted but never shown.
     */
    override fun reviewed(workspace: String): List<ReviewedRange> = db.read {
        // Tally comments in memory: one query for all ranges of the workspace.
        val counts = DraftCommentsTable.selectAll()
            .where { DraftCommentsTable.workspace eq workspace }
            .map { Triple(it[DraftCommentsTable.rangeKey], it[DraftCommentsTable.status], it[DraftCommentsTable.posted]) }
            .filter { (_, status, _) -> status != "dismissed" }
            .groupBy { (key, _, _) -> key }
        ReviewDraftsTable.selectAll()
            .where { ReviewDraftsTable.workspace eq workspace }
            .orderBy(ReviewDraftsTable.updatedAt, SortOrder.DESC)
            .map { row ->
                val said = counts[row[ReviewDraftsTable.rangeKey]].orEmpty()
                ReviewedRange(
                    range = row[ReviewDraftsTable.rangeKey],
                    pullRequest = row[ReviewDraftsTable.pullRequest],
                    postedUrl = row[ReviewDraftsTable.postedUrl],
                    postedAt = row[ReviewDraftsTable.postedAt],
                    model = row[ReviewDraftsTable.model],
                    summary = !row[ReviewDraftsTable.summary].isNullOrBlank(),
                    comments = said.size,
                    posted = said.count { (_, _, posted) -> posted == true },
                    updatedAt = row[ReviewDraftsTable.updatedAt]
                )
            }
    }

    /**
     * Newest first. A snapshot whose JSON no longer parses is skipped rather than failing the
     * whole list.
     */
    override fun history(workspace: String, range: String): List<HistoryEntry> = db.read {
        DraftHistoryTable.selectAll()
            .where { (DraftHistoryTable.workspace eq workspace) and (DraftHistoryTable.rangeKey eq range) }
            .orderBy(DraftHistoryTable.createdAt, SortOrder.DESC)
            .mapNotNull { row ->
                val snap = runCatching { Json.mapper.readValue(row[DraftHistoryTable.snapshot], DraftSnapshot::class.java) }
                    .getOrNull() ?: return@mapNotNull null
                HistoryEntry(
                    id = row[DraftHistoryTable.id],
                    createdAt = row[DraftHistoryTable.createdAt],
                    reason = row[DraftHistoryTable.reason],
                    snapshot = snap
                )
            }
    }

    // Roll the current draft back to a stored version. The version being replaced is
    // archived again first- same as `replace`- so restore itself is undoable and never a
    // one-way loss.
    override fun restore(workspace: String, range: String, id: String): Boolean = db.write {
        // Returns false when no history entry with this id belongs to this workspace and range.
        val entry = DraftHistoryTable.selectAll()
            .where {
                (DraftHistoryTable.workspace eq workspace) and (DraftHistoryTable.rangeKey eq range) and
                    (DraftHistoryTable.id eq id)
            }
            .firstOrNull() ?: return@write false
        // Parsed before `archive` and the deletes, so a snapshot that fails to parse throws before
        // the current draft is changed.
        val snapshot = Json.mapper.readValue(entry[DraftHistoryTable.snapshot], DraftSnapshot::class.java)
        // Archived under "restored", which adds a new history entry, so restoring the same entry
        // twice leaves two snapshots.
        archive(workspace, range, "restored")
        DraftCommentsTable.deleteWhere { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq range) }
        ReviewDraftsTable.deleteWhere { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq range) }
        // A snapshot taken when only comments existed has a null draft, and then no draft row is
        // recreated.
        snapshot.draft?.let { insertDraft(workspace, range, it) }
        // Positions are renumbered 0, 1, 2… in snapshot order, which is the position order
        // `archive` read them in.
        snapshot.comments.forEachIndexed { index, comment -> insertComment(workspace, range, comment, index) }
        true
    }

    // Wipe the current draft. The version being removed is archived first, so even an
    // accidental clear stays recoverable from history.
    override fun clear(workspace: String, range: String): Boolean = db.write {
        // True if either a draft row or any comment existed, so clearing an empty range returns
        // false.
        val had = ReviewDraftsTable.selectAll()
            .where { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq range) }
            .count() > 0 ||
            DraftCommentsTable.selectAll()
                .where { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq range) }
                .count() > 0
        // `archive` skips a range with no comments and a blank summary, so such a clear leaves no
        // history entry.
        archive(workspace, range, "cleared")
        DraftCommentsTable.deleteWhere { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq range) }
        ReviewDraftsTable.deleteWhere { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq range) }
        had
    }

    /**
     * True only if an entry with this id in this workspace and range was removed.
     */
    override fun deleteHistory(workspace: String, range: String, id: String): Boolean = db.write {
        DraftHistoryTable.deleteWhere {
            (DraftHistoryTable.workspace eq workspace) and (DraftHistoryTable.rangeKey eq range) and
                (DraftHistoryTable.id eq id)
        } > 0
    }

    // Snapshot whatever is on the draft now, so a destructive operation can be undone. An
    // empty draft (no comments, no summary) is not archived.
    private fun archive(workspace: String, range: String, reason: String) {
        // Takes both the draft and its comments in the same shape that `history` and `restore`
        // read back.
        val current = ReviewDraftsTable.selectAll()
            .where { (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq range) }
            .firstOrNull()
            ?.draftOf()
        val comments = DraftCommentsTable.selectAll()
            .where { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq range) }
            .orderBy(DraftCommentsTable.position)
            .map { it.commentOf() }
        // A draft with a summary but no comments is archived; one with no comments and a blank or
        // missing summary is not, even if other fields are set.
        if (comments.isEmpty() && current?.summary.isNullOrBlank()) return
        DraftHistoryTable.insert {
            // A random UUID, which `restore` and `deleteHistory` take as the entry id.
            it[id] = UUID.randomUUID().toString()
            it[DraftHistoryTable.workspace] = workspace
            it[DraftHistoryTable.rangeKey] = range
            it[createdAt] = System.currentTimeMillis()
            it[DraftHistoryTable.reason] = reason
            it[DraftHistoryTable.snapshot] = Json.write(DraftSnapshot(current, comments))
        }
    }

    /**
     * Unlike `replace`, this writes every field of `d` as given, posted URL and time included,
     * with nothing merged from an earlier row. `restore` uses it to bring a snapshot back exactly.
     */
    private fun insertDraft(workspace: String, range: String, d: Draft) {
        ReviewDraftsTable.insert {
            it[ReviewDraftsTable.workspace] = workspace
            it[ReviewDraftsTable.rangeKey] = range
            it[ReviewDraftsTable.summary] = d.summary
            it[ReviewDraftsTable.event] = d.event
            it[ReviewDraftsTable.pullRequest] = d.pullRequest
            it[ReviewDraftsTable.postedUrl] = d.postedUrl
            it[ReviewDraftsTable.postedAt] = d.postedAt
            it[ReviewDraftsTable.model] = d.model
            it[ReviewDraftsTable.cases] = d.cases
            it[ReviewDraftsTable.threads] = d.threads
            it[ReviewDraftsTable.updatedAt] = d.updatedAt
            it[ReviewDraftsTable.strictness] = d.strictness
            it[ReviewDraftsTable.personas] = d.personas.joinToString(",")
            it[ReviewDraftsTable.proposed] = d.proposed
            it[ReviewDraftsTable.dropped] = Json.write(d.dropped)
            it[ReviewDraftsTable.omitted] = Json.write(d.omitted)
            it[ReviewDraftsTable.walk] = Json.write(d.walk)
            it[ReviewDraftsTable.requirements] = Json.write(d.requirements)
            it[ReviewDraftsTable.provider] = d.provider
        }
    }

    /**
     * The draft row gets the URL and the current time; comment rows are flagged by id.
     */
    override fun markPosted(workspace: String, range: String, url: String, ids: List<String>) = db.write {
        ReviewDraftsTable.update({
            (ReviewDraftsTable.workspace eq workspace) and (ReviewDraftsTable.rangeKey eq range)
        }) {
            it[ReviewDraftsTable.postedUrl] = url
            it[ReviewDraftsTable.postedAt] = System.currentTimeMillis()
        }
        // With no ids, only the draft row is updated.
        if (ids.isNotEmpty()) {
            DraftCommentsTable.update({
                (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.id inList ids)
            }) { it[DraftCommentsTable.posted] = true }
        }
    }

    /**
     * Decodes a JSON string array; null or unparsable input gives an empty list.
     */
    private fun String?.list(): List<String> =
        this?.let { runCatching { Json.mapper.readValue(it, Array<String>::class.java).toList() }.getOrNull() }
            .orEmpty()

    /**
     * Null input and bad JSON both give null, so a malformed evidence column makes a comment load
     * without evidence.
     */
    private fun String?.evidenceOf(): CommentEvidence? =
        this?.let { runCatching { Json.mapper.readValue(it, CommentEvidence::class.java) }.getOrNull() }

    // The position after the range's last comment: a kept comment keeps its own, so their count is not it.
    private fun nextPosition(workspace: String, range: String): Int =
        DraftCommentsTable.selectAll()
            .where { (DraftCommentsTable.workspace eq workspace) and (DraftCommentsTable.rangeKey eq range) }
            .maxOfOrNull { it[DraftCommentsTable.position] }?.plus(1) ?: 0

    /**
     * The caller picks the position. The id comes from the comment itself, not from this store.
     */
    private fun insertComment(workspace: String, range: String, c: DraftComment, position: Int) {
        DraftCommentsTable.insert {
            it[id] = c.id
            it[DraftCommentsTable.workspace] = workspace
            it[DraftCommentsTable.rangeKey] = range
            it[file] = c.file
            it[side] = c.side
            it[line] = c.line
            it[startLine] = c.startLine
            it[body] = c.body
            it[severity] = c.severity
            it[origin] = c.origin
            it[originLabel] = c.originLabel
            it[persona] = c.persona
            // Stored as JSON, or null when the comment has no evidence.
            it[evidence] = c.evidence?.let { e -> Json.write(e) }
            it[status] = c.status
            it[edited] = c.edited
            it[posted] = c.posted
            it[this.position] = position
        }
    }
}
