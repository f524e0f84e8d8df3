/*
 * Implements Kotlin's Grouping over the given comments, so operations such as eachCount tally them
 * per severity string.
 */
package com.altatix.codereview.draft.write

import com.altatix.codereview.store.DraftComment

// Groups draft comments by their severity
class KeptSeverities(
    private val source: Iterable<DraftComment>
) : Grouping<DraftComment, String> {
    /**
     * Each call asks source for a new iterator.
     */
    override fun sourceIterator(): Iterator<DraftComment> = source.iterator()
    override fun keyOf(element: DraftComment): String = element.severity
}
