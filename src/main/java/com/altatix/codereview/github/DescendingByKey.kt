/*
 * Orders items by the selector's key, highest first.
 */
package com.altatix.codereview.github

class DescendingByKey<T>(private val selector: (T) -> Comparable<*>?) : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        // Taking the key from b first reverses the order, so null keys come last.
        val ka = selector(b) as Comparable<Any?>?
        val kb = selector(a) as Comparable<Any?>?
        return compareValues(ka, kb)
    }
}
