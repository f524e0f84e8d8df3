package com.altatix.codereview.presentation

import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.ReviewDiffResponse
import com.altatix.codereview.diff.Hunk
import com.altatix.codereview.diff.Hunks

// The hunk-only trim: `cut` is the entry, `keep` and `count` are the helpers
// behind it.
object HunkText {

    /**
     * What [cut] produced: the trimmed [diff], and how many source lines it
     * carries.
     */
    class Cut(val diff: ReviewDiffResponse, val lines: Int)

    /** The changed hunks with [context] lines around them; the edits are dropped from the trimmed copy. */
    fun cut(diff: ReviewDiffResponse, context: Int = Hunks.CONTEXT): Cut {
        val hunks = Hunks.of(diff.edits, count(diff.base), count(diff.head), context)
        val base = keep(diff.base, hunks.map { it.baseFrom..it.baseTo })
        val head = keep(diff.head, hunks.map { it.headFrom..it.headTo })
        val trimmed = diff.copy(base = base, head = head, edits = emptyList())
        /**
         * Counts from the original edits, which the trimmed copy no longer carries.
         */
        return Cut(trimmed, shown(hunks, diff.edits))
    }

    /** Empty every line outside [ranges] (1-based): numbering survives. */
    fun keep(text: String?, ranges: List<IntRange>): String? {
        if (text == null) return null
        // Lines are blanked, not removed, so numbering still matches; i is 0-based, hence i + 1
        // against the 1-based ranges. A trailing newline leaves a final empty element that joining
        // restores.
        return text.split('\n').mapIndexed { i, line ->
            if (ranges.any { i + 1 in it }) line else ""
        }.joinToString("\n")
    }

    /** File content is newline-terminated; a trailing newline is not an empty line. */
    fun count(text: String?): Int =
        if (text.isNullOrEmpty()) 0 else text.removeSuffix("\n").split('\n').size

    /** Head lines inside the hunks plus the base lines of every edit. */
    private fun shown(hunks: List<Hunk>, edits: List<LineEditResponse>): Int {
        val base = edits.sumOf { it.baseLines }
        // A hunk whose headTo is below headFrom, such as a pure deletion, adds zero rather than a
        // negative count.
        val head = hunks.sumOf { (it.headTo - it.headFrom + 1).coerceAtLeast(0) }
        return base + head
    }
}
