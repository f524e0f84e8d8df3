/*
 * Groups login strings by the string itself, so eachCount over ["x", "y", "x"] gives x=2 and y=1.
 */
package com.altatix.codereview.github.week

import kotlin.collections.Grouping

class LoginGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
