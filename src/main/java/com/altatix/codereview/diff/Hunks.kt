/*
 * Groups line edits into review hunks with surrounding context, tests whether a finding's line
 * range falls inside a hunk, and renders hunks as numbered text. `of` sorts edits by head
 * position, widens each by the context and clamps to file bounds, then merges it into the previous
 * hunk when their head ranges touch; `render` prints each hunk through `lines`.
 */
package com.altatix.codereview.diff

import com.altatix.client.response.LineEditResponse

internal object Hunks {

    /** Unchanged lines shown on each side of an edit. */
    const val CONTEXT = 3

    fun of(
        edits: List<LineEditResponse>,
        baseCount: Int,
        headCount: Int,
        context: Int = CONTEXT,
    ): List<Hunk> {
        val out = mutableListOf<Hunk>()
        // Sorting by head start lets each edit be compared only with the last hunk built.
        for (e in edits.sortedBy { it.headStart }) {
            val baseFrom = maxOf(1, e.baseStart - context)
            // With baseStart 10, baseLines 2 and context 3, the range is 7 to 14, capped at
            // baseCount.
            val baseTo = minOf(baseCount, e.baseStart + e.baseLines - 1 + context)
            val headFrom = maxOf(1, e.headStart - context)
            val headTo = minOf(headCount, e.headStart + e.headLines - 1 + context)
            val last = out.lastOrNull()
            // Two edits whose context overlaps are one thing to review, not two.
            if (last != null && headFrom <= last.headTo + 1) {
                // A merged hunk keeps the earlier hunk's start and takes the larger end on each
                // side.
                out[out.size - 1] = last.copy(
                    baseTo = maxOf(last.baseTo, baseTo),
                    headTo = maxOf(last.headTo, headTo),
                    edits = last.edits + e,
                )
            } else {
                out += Hunk(baseFrom, baseTo, headFrom, headTo, listOf(e))
            }
        }
        return out
    }

    /** Whether a finding's line range lies within one of the hunks. */
    fun contains(hunks: List<Hunk>, side: String, line: Int, start: Int? = null): Boolean =
        hunks.any { h ->
            val from = start ?: line
            // The whole range from start to line must fit within one hunk; without start, only the
            // single line is checked.
            if (side == "base") from >= h.baseFrom && line <= h.baseTo else from >= h.headFrom && line <= h.headTo
        }

    fun render(hunks: List<Hunk>, base: List<String>, head: List<String>, limit: Int): String = buildString {
        run {
            hunks.forEachIndexed { i, h ->
                lines(i, h, base, head).forEach { appendLine(it) }
                // The length is checked only after a full hunk, so output can pass the limit by
                // one hunk before the loop stops.
                if (length > limit) { append("… (cut)\n"); return@run }
            }
        }
    }

    fun lines(index: Int, h: Hunk, base: List<String>, head: List<String>): List<String> = buildList {
        add("@@ hunk ${index + 1} · base ${h.baseFrom}-${h.baseTo} → head ${h.headFrom}-${h.headTo} @@")
        var b = h.baseFrom
        var hl = h.headFrom

        // The unchanged lines between two edits exist in both files at different offsets —
        // emit the head's copy.
        fun appendSame(untilBase: Int) {
            while (b < untilBase && b <= h.baseTo) {
                // Lines are 1-based, and a missing line prints as empty text.
                add("  h${hl} ${head.getOrElse(hl - 1) { "" }}")
                b++; hl++
            }
        }

        for (e in h.edits) {
            appendSame(e.baseStart)
            repeat(e.baseLines) { add("- b${e.baseStart + it} ${base.getOrElse(e.baseStart + it - 1) { "" }}") }
            repeat(e.headLines) { add("+ h${e.headStart + it} ${head.getOrElse(e.headStart + it - 1) { "" }}") }
            // Context resumes in both files right after the edit's lines.
            b = e.baseStart + e.baseLines
            hl = e.headStart + e.headLines
        }
        // Emits the trailing context up to the hunk's base end.
        appendSame(h.baseTo + 1)
    }
}
