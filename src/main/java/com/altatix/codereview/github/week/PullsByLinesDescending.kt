/*
 * Orders pull records by lines, largest first, by passing b's lines before a's.
 */
package com.altatix.codereview.github.week

import java.util.Comparator

class PullsByLinesDescending : Comparator<PullRecord> {
    override fun compare(a: PullRecord, b: PullRecord): Int = compareValues(b.lines, a.lines)
}
