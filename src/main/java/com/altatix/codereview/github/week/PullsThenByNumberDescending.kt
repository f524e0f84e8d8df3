/*
 * Breaks ties of the wrapped pull comparator by number descending, so pull 42 precedes pull 17
 * when the wrapped comparator returns zero.
 */
package com.altatix.codereview.github.week

import java.util.Comparator

class PullsThenByNumberDescending(
    private val previous: Comparator<PullRecord>,
) : Comparator<PullRecord> {
    override fun compare(a: PullRecord, b: PullRecord): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(b.number, a.number)
}
