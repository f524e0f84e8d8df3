/*
 * Orders items ascending by the selector's key; compareValues puts null keys before any non-null
 * key.
 */
package com.altatix.codereview.github

class AscendingByKey<T>(private val selector: (T) -> Comparable<*>?) : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        val ka = selector(a) as Comparable<Any?>?
        val kb = selector(b) as Comparable<Any?>?
        return compareValues(ka, kb)
    }
}
