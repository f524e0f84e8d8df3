package com.altatix.cache

import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Answers kept by key with the ETag they came with. A fresh answer is served as kept; a stale one
 * is asked again with its ETag, and an [Answer.Unchanged] keeps it for another while. One ask per
 * key runs at a time; the others wait for it. [policy] drops whole entries, ETag and all.
 */
class RevalidatingCache<K : Any, V : Any>(
    scope: CoroutineScope,
    private val policy: MemoryPolicy,
    ticker: (() -> Long)? = null,
) : ReportingCache {

    /** What the source said when asked. */
    sealed interface Answer<out V> {
        /** How long the answer may be served without asking again. */
        val freshness: Duration

        /** A new [value], with its [etag] when the source gave one. */
        data class Changed<out V>(val value: V, val etag: String?, override val freshness: Duration) : Answer<V>

        /** The kept value still holds. */
        data class Unchanged(override val freshness: Duration) : Answer<Nothing>
    }

    private inner class Held {
        val lock = Mutex()
        var value: V? = null
        var etag: String? = null
        var checkedAt = 0L
        var freshness: Duration = Duration.ZERO
    }

    private val held = MemoryCache<K, Held>(scope, policy, ticker)
    private val nanos: () -> Long = ticker ?: System::nanoTime
    private val served = AtomicLong()
    private val confirmed = AtomicLong()
    private val downloaded = AtomicLong()
    private val errors = AtomicLong()

    /**
     * The value for [key]: the kept one while it is fresh and no [refresh] is asked, otherwise
     * what [fetch] answers when given the kept value's ETag (null when nothing is kept).
     */
    suspend fun get(key: K, refresh: Boolean, fetch: suspend (etag: String?) -> Answer<V>): V {
        val entry = held.get(key) { Held() }
        return entry.lock.withLock {
            val kept = entry.value
            if (kept != null && !refresh && nanos() - entry.checkedAt < entry.freshness.toNanos()) {
                served.incrementAndGet()
                return@withLock kept
            }
            val answer = try {
                fetch(if (kept != null) entry.etag else null)
            } catch (failure: Exception) {
                if (failure !is CancellationException) errors.incrementAndGet()
                throw failure
            }
            entry.checkedAt = nanos()
            entry.freshness = answer.freshness
            when (answer) {
                is Answer.Changed -> {
                    downloaded.incrementAndGet()
                    entry.value = answer.value
                    entry.etag = answer.etag
                    answer.value
                }

                is Answer.Unchanged -> {
                    confirmed.incrementAndGet()
                    kept ?: throw IllegalStateException("The source said unchanged when nothing was kept.")
                }
            }
        }
    }

    /** Drops the answers kept for the keys [predicate] accepts. */
    fun invalidateIf(predicate: (K) -> Boolean) = held.invalidateIf(predicate)

    /** Drops every kept answer. */
    fun invalidateAll() = held.invalidateAll()

    override fun report(name: String): CacheReport = CacheReport(
        name = name,
        kind = "memory",
        entries = held.size,
        hits = served.get() + confirmed.get(),
        misses = downloaded.get(),
        errors = errors.get(),
        config = "${CacheRegistry.words(policy)}, asked again with its ETag once stale · ${confirmed.get()} confirmed unchanged",
    )

    override fun clear() = invalidateAll()
}
