/*
 * Orders pairs by their Int count from highest to lowest, ignoring the first element.
 */
package com.altatix.codereview.reviewer

import kotlin.comparisons.compareValues

class PairsByCountDescending<T>(): Comparator<Pair<T?, Int>> {
    override fun compare(a: Pair<T?, Int>, b: Pair<T?, Int>) = compareValues(b.second, a.second)
}
