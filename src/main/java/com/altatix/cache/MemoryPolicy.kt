package com.altatix.cache

import java.time.Duration

/**
 * How much a memory cache keeps: at most [maxEntries], each dropped [ttl] after it was written or
 * [idle] after it was last read, when set.
 */
data class MemoryPolicy(val maxEntries: Long, val ttl: Duration? = null, val idle: Duration? = null)
