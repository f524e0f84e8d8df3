package com.altatix.cache

import java.time.Duration

/** A cache that reports to a [CacheRegistry] and can be cleared from there. */
interface ReportingCache {
    /** What the cache holds now, reported under [name]. */
    fun report(name: String): CacheReport

    /** Drops everything the cache holds. */
    fun clear()
}

/** The app's caches by name, so that they can be reported together and cleared one by one. */
class CacheRegistry {
    private class Registered(val report: () -> CacheReport, val clear: () -> Unit)

    private val caches = LinkedHashMap<String, Registered>()

    /** Registers [cache] under [name], in place of what was registered under it before. */
    fun register(name: String, cache: ReportingCache) = register(name, { cache.report(name) }, cache::clear)

    /** Registers a cache by its [report] and the way to [clear] it. */
    fun register(name: String, report: () -> CacheReport, clear: () -> Unit) {
        synchronized(caches) { caches[name] = Registered(report, clear) }
    }

    /** Registers a disk space under its own name. */
    fun register(space: DiskSpace) = register(space.name, space)

    companion object {
        /** [policy] in words, as a report's config says it. */
        fun words(policy: MemoryPolicy): String = listOfNotNull(
            "up to ${policy.maxEntries} entries",
            policy.ttl?.let { "each kept ${words(it)}" },
            policy.idle?.let { "dropped after ${words(it)} unread" },
        ).joinToString(", ")

        /** [duration] in its largest whole unit. */
        internal fun words(duration: Duration): String = when {
            duration.toDays() > 0 && duration == Duration.ofDays(duration.toDays()) ->
                if (duration.toDays() == 1L) "1 day" else "${duration.toDays()} days"
            duration.toHours() > 0 && duration == Duration.ofHours(duration.toHours()) -> "${duration.toHours()} h"
            duration.toMinutes() > 0 && duration == Duration.ofMinutes(duration.toMinutes()) -> "${duration.toMinutes()} min"
            else -> "${duration.toSeconds()} s"
        }
    }
}
