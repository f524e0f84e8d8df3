package com.altatix.cache

/**
 * What a cache holds and how it served: [kind] is `memory` or `disk`, [config] says in words how
 * it keeps entries.
 */
data class CacheReport(
    val name: String,
    val kind: String,
    val entries: Long,
    val hits: Long,
    val misses: Long,
    val errors: Long,
    val config: String,
)
