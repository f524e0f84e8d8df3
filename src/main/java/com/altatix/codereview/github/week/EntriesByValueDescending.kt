/*
 * Orders map entries by value, largest first, by passing b's value before a's to compareValues.
 */
package com.altatix.codereview.github.week

import java.util.Comparator

class EntriesByValueDescending<K, V : Comparable<V>> : Comparator<Map.Entry<K, V>> {
    override fun compare(a: Map.Entry<K, V>, b: Map.Entry<K, V>): Int = compareValues(b.value, a.value)
}
