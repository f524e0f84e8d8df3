package com.altatix.cache

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Values kept in memory by key, least recently used dropped first, as [policy] says. A value is
 * loaded once however many ask for it at the same time; the load runs in [scope], so a caller
 * that stops waiting does not stop it. A failed load is not kept. [ticker] gives the time in
 * nanoseconds.
 */
class MemoryCache<K : Any, V : Any>(
    scope: CoroutineScope,
    private val policy: MemoryPolicy,
    ticker: (() -> Long)? = null,
) : ReportingCache {
    private inner class Slot(val written: Long) {
        @Volatile
        var read: Long = written

        @Volatile
        var value: V? = null

        lateinit var loading: Deferred<V>
    }

    private val loads = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    private val nanos: () -> Long = ticker ?: System::nanoTime
    private val slots = LinkedHashMap<K, Slot>(16, 0.75f, true)
    private val hits = AtomicLong()
    private val misses = AtomicLong()
    private val errors = AtomicLong()

    /** How many values are kept now. */
    val size: Long
        get() = synchronized(slots) {
            val now = nanos()
            slots.values.removeIf { expired(it, now) }
            slots.size.toLong()
        }

    /** The value kept for [key], or what [load] gives, which is then kept. */
    suspend fun get(key: K, load: suspend () -> V): V {
        val slot = synchronized(slots) {
            val now = nanos()
            live(key, now)?.also {
                hits.incrementAndGet()
                it.read = now
            } ?: Slot(now).also { slot ->
                misses.incrementAndGet()
                slot.loading = loads.async {
                    try {
                        load().also { slot.value = it }
                    } catch (failure: Exception) {
                        if (failure !is CancellationException) errors.incrementAndGet()
                        throw failure
                    }
                }
                slots[key] = slot
                trim(now)
            }
        }
        try {
            return slot.loading.await()
        } finally {
            // A caller that stopped waiting leaves the load running; a load that failed is dropped.
            if (failed(slot)) synchronized(slots) { slots.remove(key, slot) }
        }
    }

    /** The value kept for [key], or null; nothing is loaded. */
    fun peek(key: K): V? = synchronized(slots) {
        val now = nanos()
        live(key, now)?.let { slot -> slot.value?.also { slot.read = now } }
    }

    /** Drops what is kept for [key]. */
    fun invalidate(key: K) {
        synchronized(slots) { slots.remove(key) }
    }

    /** Drops what is kept for the keys [predicate] accepts. */
    internal fun invalidateIf(predicate: (K) -> Boolean) {
        synchronized(slots) { slots.keys.removeIf(predicate) }
    }

    /** Drops everything kept. */
    fun invalidateAll() {
        synchronized(slots) { slots.clear() }
    }

    override fun report(name: String): CacheReport =
        CacheReport(name, "memory", size, hits.get(), misses.get(), errors.get(), CacheRegistry.words(policy))

    override fun clear() = invalidateAll()

    /** The slot for [key] unless it expired, in which case it is dropped. */
    private fun live(key: K, now: Long): Slot? {
        val slot = slots[key] ?: return null
        if (!expired(slot, now)) return slot
        slots.remove(key)
        return null
    }

    private fun failed(slot: Slot): Boolean = slot.loading.isCompleted && slot.value == null

    private fun expired(slot: Slot, now: Long): Boolean {
        val ttl = policy.ttl
        val idle = policy.idle
        return failed(slot) ||
            (ttl != null && now - slot.written >= ttl.toNanos()) ||
            (idle != null && now - slot.read >= idle.toNanos())
    }

    /** Drops expired values, then the least recently used ones past [MemoryPolicy.maxEntries]. */
    private fun trim(now: Long) {
        slots.values.removeIf { expired(it, now) }
        val order = slots.keys.iterator()
        while (slots.size > policy.maxEntries && order.hasNext()) {
            order.next()
            order.remove()
        }
    }
}
