/*
 * Builds the walkthrough for a drafted review. It makes one step for each shown hunk that has
 * edits, in the order of `shown.hunks`. Each step gets the drafted thinking and reason for that
 * file and 1-based hunk number, the kept comments that fall inside the hunk, and an optional
 * chapter. `chapters` groups hunk stops into chapters, and the first chapter to claim a hunk wins.
 * `chapterDiagnostics` counts the drafted chapters that did not survive, and `reconcile`
 * recomputes comment attachment after the kept comments change.
 */
package com.altatix.codereview.draft.check

import com.altatix.client.response.WalkChapterResponse
import com.altatix.client.response.WalkStepResponse
import com.altatix.codereview.diff.DiffPaths
import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.diff.Hunks
import com.altatix.codereview.draft.input.ShownDiff
import com.altatix.codereview.draft.write.DraftedReview
import com.altatix.codereview.draft.write.DraftedStep
import com.altatix.codereview.store.DraftComment
import java.util.UUID

internal object ReviewWalker {

    /** Upper bound on the number of walk steps returned. */
    const val MAX_WALK = 240

    fun walk(
        drafted: DraftedReview,
        files: Map<String, FileDiff>,
        shown: ShownDiff,
        kept: List<DraftComment>,
    ): List<WalkStepResponse> {
        // Keys are the resolved diff path and a 1-based hunk number; `putIfAbsent` keeps only the
        // first drafted step for each hunk.
        val thinking = HashMap<Pair<String, Int>, DraftedStep>()
        for (step in drafted.walk) {
            val diff = DiffPaths.resolve(step.file, files) ?: continue
            // Accepts labels such as "hunk 3", "3" or "hunk3", so " hunk 3 " becomes 3; any label
            // that is not numeric drops the step.
            val hunk = step.hunk
                .trim()
                .removePrefix("hunk")
                .trim()
                .toIntOrNull() ?: continue
            thinking.putIfAbsent(diff.path to hunk, step)
        }
        val chapterIndex = chapters(drafted, files, shown)

        // Each entry pairs a path with how many of its hunks are shown, so only the first `count`
        // hunks of a file become steps; a path absent from `files` adds nothing.
        val walk = shown.hunks.flatMap { (path, count) ->
            val diff = files[path] ?: return@flatMap emptyList()
            diff.hunks.take(count).mapIndexedNotNull { i, hunk ->
                val edits = hunk.edits
                if (edits.isEmpty()) return@mapIndexedNotNull null
                // The step sits on the head side when any edit adds head lines; only pure
                // deletions use the base side.
                val head = edits.any { it.headLines > 0 }
                val side = if (head) "head" else "base"
                val startLine = if (head) {
                    edits.first { it.headLines > 0 }.headStart
                } else {
                    edits.first().baseStart
                }
                val endLine = if (head) {
                    // The last line covered by any head edit, e.g. headStart 10 with headLines 3
                    // gives 12; `coerceAtLeast` below keeps it from falling before `startLine`.
                    edits.filter { it.headLines > 0 }.maxOf { it.headStart + it.headLines - 1 }
                } else {
                    edits.maxOf { it.baseStart + it.baseLines - 1 }
                }
                val attached = kept
                    .filter { it.file == path &&
                        Hunks.contains(listOf(hunk), side = it.side, line = it.line, start = it.startLine)
                    }
                    .map { it.id }
                // `i + 1` matches the 1-based keys of `thinking`. `kind` depends only on attached
                // comments, and `emptyThought` is true both when no drafted step matched and when
                // its thinking is blank.
                WalkStepResponse(
                    file = path,
                    hunk = i + 1,
                    side = side,
                    line = startLine,
                    endLine = endLine.coerceAtLeast(startLine),
                    thinking = thinking[path to i + 1]?.thinking?.trim()?.takeIf { it.isNotBlank() },
                    kind = if (attached.isNotEmpty()) "comment" else "skip",
                    reason = thinking[path to i + 1]?.reason?.trim()?.takeIf { it.isNotBlank() },
                    emptyThought = thinking[path to i + 1]?.thinking.isNullOrBlank(),
                    commentIds = attached,
                    chapter = chapterIndex[path to i + 1],
                )
            }
        }
        // The cap is applied after every step is built, so steps from later entries of
        // `shown.hunks` are the ones cut.
        return walk.take(MAX_WALK)
    }

    /**
     * Maps each (file, hunk) stop to its chapter. Chapters with blank text, no stops, stops outside
     * the shown hunks, or stops already claimed by an earlier chapter are dropped.
     */
    private fun chapters(
        drafted: DraftedReview,
        files: Map<String, FileDiff>,
        shown: ShownDiff,
    ): Map<Pair<String, Int>, WalkChapterResponse> {
        val indexed = mutableMapOf<Pair<String, Int>, WalkChapterResponse>()
        // Only the first 40 chapters are considered; the rest count as dropped in
        // `chapterDiagnostics`.
        for (raw in drafted.chapters.take(40)) {
            val title = raw.title.trim()
            val intent = raw.purpose.trim()
            if (title.isBlank() || intent.isBlank() || raw.stops.isEmpty()) continue
            // An unresolved stop keeps its raw file name, which then has no `shown.hunks` entry
            // and fails validation; `distinct` merges repeated stops.
            val stops = raw.stops.map { stop ->
                val diff = DiffPaths.resolve(stop.file, files)
                (diff?.path ?: stop.file) to stop.hunk
            }.distinct()
            // A hunk must be within both the shown count and the file's real hunk count, e.g.
            // shown 3 but only 2 hunks rejects hunk 3.
            val valid = stops.all { (path, hunk) ->
                hunk in 1..(shown.hunks[path] ?: 0) && hunk <= files[path]?.hunks?.size.orZero()
            }
            // One overlapping stop rejects the whole chapter, not only that stop.
            if (!valid || stops.any { it in indexed }) continue
            // A name-based UUID over the stops and the untrimmed text, so the same chapter content
            // always gets the same id.
            val id = UUID.nameUUIDFromBytes(
                buildString {
                    append(stops).append('|').append(raw.title).append('|')
                    append(raw.purpose).append('|').append(raw.before).append('|').append(raw.after)
                }.toByteArray(),
            ).toString()
            val chapter = WalkChapterResponse(
                id = id,
                title = title,
                intent = intent,
                before = raw.before.trim().takeIf { it.isNotBlank() },
                after = raw.after.trim().takeIf { it.isNotBlank() },
            )
            stops.forEach { indexed[it] = chapter }
        }
        return indexed
    }

    fun chapterDiagnostics(
        drafted: DraftedReview,
        files: Map<String, FileDiff>,
        shown: ShownDiff,
    ): List<String> {
        // Accepted chapters never share stops, so distinct ids count accepted chapters; dropped
        // includes those beyond the first 40.
        val accepted = chapters(drafted, files, shown).values.map { it.id }.distinct().size
        val dropped = drafted.chapters.size - accepted
        return if (dropped > 0) {
            listOf(
                "$dropped walkthrough chapter(s) omitted: missing text, unsupported or overlapping hunk references, or the chapter limit",
            )
        } else {
            emptyList()
        }
    }

    /**
     * Re-derives each step's kind and comment IDs from the kept comments that fall inside its hunk.
     * The step's reason is kept only when the attached comment IDs are unchanged.
     */
    fun reconcile(
        walk: List<WalkStepResponse>,
        files: Map<String, FileDiff>,
        kept: List<DraftComment>,
    ): List<WalkStepResponse> = walk.map { step ->
        val hunk = files[step.file]?.hunks?.getOrNull(step.hunk - 1)
        // `step.hunk` is 1-based; a missing file or out-of-range hunk attaches nothing and turns
        // the step into a skip.
        val attached = if (hunk == null) {
            emptyList()
        } else {
            kept.filter {
                it.file == step.file &&
                    Hunks.contains(listOf(hunk), side = it.side, line = it.line, start = it.startLine)
            }.map { it.id }
        }
        // The reason survives only if the attached ids are equal in the same order as before.
        step.copy(
            kind = if (attached.isEmpty()) "skip" else "comment",
            commentIds = attached,
            reason = if (attached == step.commentIds) step.reason else null,
        )
    }

    private fun Int?.orZero(): Int = this ?: 0
}
