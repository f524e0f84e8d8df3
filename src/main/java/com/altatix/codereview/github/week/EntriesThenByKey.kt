/*
 * Breaks ties of the wrapped entry comparator by ascending key, so two entries both valued 5 come
 * out with key "a" before key "b".
 */
package com.altatix.codereview.github.week

import java.util.Comparator

class EntriesThenByKey<K : Comparable<K>, V>(
    private val previous: Comparator<Map.Entry<K, V>>,
) : Comparator<Map.Entry<K, V>> {
    override fun compare(a: Map.Entry<K, V>, b: Map.Entry<K, V>): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.key, b.key)
}
