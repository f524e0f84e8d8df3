package com.altatix.codereview.draft.input

import com.altatix.client.response.SneakResponse
import com.altatix.codereview.diff.FileDiff

/**
 * Groups a change into review chapters, following Sneak's plan when there is one.
 * Plan chapters whose files the diff never touched are dropped; diff files the plan
 * missed land in final catch-all chapters.
 */
object DraftChapters {

    private const val CATCH_ALL = "rest"

    fun of(
        plan: SneakResponse?,
        files: Map<String, FileDiff>,
        important: Set<String>,
        max: Int = 8,
    ): List<DraftPart> {
        // Generated files are left out of the planned chapters.
        val reviewed = files.filterKeys { !DraftBatches.generated(it) }
        // A plan whose stories hold no chapters still counts as planned, so every file goes to
        // "rest" chapters rather than "part" ones.
        val planned = plan?.stories.orEmpty().isNotEmpty()

        // One diff file lands in at most one chapter, even when the plan lists it in several.
        val claimed = HashSet<String>()

        val chapters = if (planned) {
            val groups = plan!!.stories.flatMap { story ->
                story.chapters.map { chapter ->
                    val own = (chapter.files.map { it.path } +
                        chapter.symbols.map { it.file } +
                        chapter.tests.map { it.path })
                        .distinct()
                        .filter { it in reviewed && claimed.add(it) }
                        .map { reviewed.getValue(it) }
                    // The story id prefix keeps chapter ids apart across stories.
                    Triple(story.id + chapter.number, chapter.title, own)
                }
            }
            // This also drops chapters emptied only because every file was claimed earlier.
            groups.filter { it.third.isNotEmpty() }
                // A chapter too large for one batch is split into numbered pieces.
                .flatMap { (id, title, group) ->
                    val pieces = DraftBatches.batches(group, important)
                    pieces.mapIndexed { i, batch ->
                        DraftChapter(
                            id = if (i == 0) id else "$id-${i + 1}",
                            title = if (pieces.size == 1) {
                                title
                            } else {
                                "$title (${i + 1} of ${pieces.size})"
                            },
                            files = batch,
                        )
                    }
                }
        } else {
            emptyList()
        }

        // Without a plan every file is batched, generated ones included.
        val leftover = if (planned) {
            // With a plan, generated files appear in no chapter at all, catch-all included.
            reviewed.filterKeys { it !in claimed }.values.toList()
        } else {
            files.values.toList()
        }
        val catchAll = DraftBatches.batches(leftover, important).mapIndexed { i, batch ->
            DraftChapter(
                id = if (planned) "$CATCH_ALL-${i + 1}" else "part-${i + 1}",
                title = if (planned) {
                    "To skim: " + batch.joinToString { it.path.substringAfterLast('/') }.take(80)
                } else {
                    "Part ${i + 1}: " + batch.joinToString { it.path.substringAfterLast('/') }
                        .take(80)
                },
                files = batch,
            )
        }

        // Planned chapters are packed into parts; without a plan each batch is its own part.
        return if (planned) {
            capped(pack(chapters + catchAll), max)
        } else {
            capped(catchAll.map { DraftPart(listOf(it)) }, max)
        }
    }

    /** Packs whole chapters into parts up to the size budget. */
    private fun pack(chapters: List<DraftChapter>): List<DraftPart> {
        val parts = mutableListOf<MutableList<DraftChapter>>()
        var size = 0
        for (c in chapters) {
            val cost = c.files.sumOf(DraftBatches::cost)
            // Resetting size after an oversized chapter also forces the next chapter into a new
            // part.
            if (parts.isEmpty() || size + cost > DraftBatches.BUDGET) {
                parts.add(mutableListOf())
                size = 0
            }
            // A chapter over the budget is never split.
            parts.last().add(c)
            size += cost
        }
        return parts.map { DraftPart(it) }
    }

    /** Keeps at most [max] parts by merging the chapters of the tail into the last one. */
    private fun capped(parts: List<DraftPart>, max: Int): List<DraftPart> =
        if (parts.size <= max) {
            parts
        } else {
            // max must be at least 1; a max of 0 makes take(-1) throw. With 10 parts and max 8,
            // parts 1–7 stay and parts 8–10 merge into the eighth, which can exceed the budget.
            val head = parts.take(max - 1)
            val tail = parts.drop(max - 1)
            head + DraftPart(tail.flatMap { it.chapters })
        }
}
