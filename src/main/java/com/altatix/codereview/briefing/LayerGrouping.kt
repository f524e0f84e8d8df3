/*
 * Groups each string under itself, so eachCount() gives how often each distinct string occurs.
 */
package com.altatix.codereview.briefing

import kotlin.collections.Grouping

class LayerGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: String) = element
}
