package com.altatix.codereview.draft.summary

import com.altatix.codereview.store.DraftComment

import kotlin.collections.Grouping

/**
 * A [Grouping] keyed by each draft comment's severity, used when grouping comments for the prompt.
 */
class UnlistedSeverities(
    private val source: Iterable<DraftComment>,
) : Grouping<DraftComment, String> {
    override fun sourceIterator(): Iterator<DraftComment> = source.iterator()

    /**
     * The severity string is used as is, so an unknown value forms its own group.
     */
    override fun keyOf(element: DraftComment): String = element.severity
}
