package com.altatix.codereview.draft.summary

import com.altatix.codereview.store.DraftComment

/**
 * Compares two comments by severity, in the order blocker, concern, question, nit.
 *
 * ```kotlin
 * listOf(a, b, c).sortedWith(AddedBySeverity())
 * // a "blocker", b "nit", c "question" -> ascending blocker, question, nit
 * ```
 */
class AddedBySeverity : Comparator<DraftComment> {
    override fun compare(a: DraftComment, b: DraftComment): Int {
        // A severity outside these four gets index -1 and sorts before blocker.
        val rank = listOf("blocker", "concern", "question", "nit")
        return compareValues(rank.indexOf(a.severity), rank.indexOf(b.severity))
    }
}
