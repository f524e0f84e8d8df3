package com.altatix.codereview.github.week

import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskSpace
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The pull history per [HistoryKey]: read a week at a time, newest first, kept on disk across
 * runs when a [DiskSpace] is given, and on a refresh brought up to date by asking GitHub only
 * what changed.
 */
class PullStore(
    private val scope: CoroutineScope,
    ticker: (() -> Long)? = null,
    private val clock: Clock = Clock.systemUTC()
) {
    internal class Entry {
        val lock = Mutex()

        /** Null until something has been read for the key. */
        @Volatile
        var kept: KeptHistory? = null

        @Volatile
        var opened: Boolean = false

        /**
         * When the history was last caught up, in ticker nanos, or null if it never was. A refresh
         * within [REFRESHED] of it does not catch up again.
         */
        @Volatile
        var caughtUpAt: Long? = null

        /** The oldest moment the screen has asked for. */
        @Volatile
        var reach: Instant? = null

        /** A refresh has been asked for and not yet carried out. */
        @Volatile
        var catchUp: Boolean = false

        @Volatile
        var reading: Job? = null

        @Volatile
        var failed: String? = null

        @Volatile
        var failedAt: Long? = null
    }

    private val nanos: () -> Long = ticker ?: NanoClock
    private val entries = MemoryCache<HistoryKey, Entry>(scope, POLICY, ticker)
    private val readings = ConcurrentHashMap<HistoryKey, Job>()
    private val disk = AtomicReference<DiskSpace?>(null)
    private val revision = MutableStateFlow(0L)
    private val fresh = AtomicLong()
    internal val asks = AtomicLong()
    private val fromDisk = AtomicLong()
    private val failures = AtomicLong()

    /** Ticks whenever the kept history or the reading state changes. */
    val changes: StateFlow<Long> = revision.asStateFlow()

    /** Keeps what is read in [space] as well. */
    fun keepOn(space: DiskSpace) = disk.set(space)

    /**
     * What is kept for [key] now. When [refresh] is set and something is missing, a read from
     * GitHub starts behind it.
     */
    suspend fun history(
        key: HistoryKey,
        newest: Instant,
        reach: Instant,
        refresh: Boolean,
        queries: Queries,
        search: (String) -> Searched
    ): PullHistory {
        val entry = entries.get(key, NewEntry())
        return entry.lock.withLock {
            // The disk is read once per entry, even when it holds nothing, so a missing history is
            // not looked up on every call.
            if (!entry.opened) {
                entry.opened = true
                // A history already kept is not replaced by the disk copy.
                if (entry.kept == null) {
                    val found = read(key)
                    if (found != null) fromDisk.incrementAndGet()
                    entry.kept = found
                }
            }
            val kept = entry.kept
            val seen = entry.reach
            // The reach only ever moves further back.
            if (seen == null || reach < seen) entry.reach = reach
            val caughtUp = entry.caughtUpAt
            val now = nanos()
            // A catch-up needs something kept; with nothing kept the first read asks for
            // everything anyway.
            val changed = refresh && kept != null && olderThan(caughtUp, REFRESHED, now)
            if (changed) entry.catchUp = true
            val missing = kept == null || entry.catchUp || reach < kept.from
            if (!missing) fresh.incrementAndGet()
            // A read is not started while one runs, nor within REFRESHED of a failure.
            if (missing && refresh && entry.reading == null && olderThan(entry.failedAt, REFRESHED, now)) {
                entry.failed = null
                entry.failedAt = null
                // The job starts lazily so it is in readings before it can run. Otherwise a quick
                // read could reach its finally and remove itself first, leaving a finished job
                // behind that settled would join.
                val job = scope.launch(start = CoroutineStart.LAZY) {
                    read(entry, key, newest, queries, search)
                }
                readings[key] = job
                job.start()
                entry.reading = job
            }
            snapshot(entry)
        }
    }

    /**
     * Null means never, so it counts as old. With since at 10s and now at 20s, 10s is under 15s
     * and this is false.
     */
    private fun olderThan(since: Long?, age: Duration, now: Long): Boolean =
        since == null || now - since >= age.toNanos()

    private fun snapshot(entry: Entry): PullHistory {
        val kept = entry.kept
        return PullHistory(
            pulls = kept?.pulls ?: emptyList(),
            complete = kept?.complete ?: true,
            fetchedAt = kept?.checkedAt?.plus(OVERLAP)?.toEpochMilli() ?: 0L,
            from = kept?.from,
            loading = entry.reading != null,
            failed = entry.failed
        )
    }

    private suspend fun read(
        entry: Entry,
        key: HistoryKey,
        newest: Instant,
        queries: Queries,
        search: (String) -> Searched
    ) {
        try {
            fetch(entry, key, newest, queries, search)
        } catch (cancelled: CancellationException) {
            // A cancelled read records no failure.
            entry.reading = null
            throw cancelled
        } catch (failure: Exception) {
            // The failure is kept and shown; a refresh after [REFRESHED] reads again.
            failures.incrementAndGet()
            entry.lock.withLock {
                entry.failed = failure.message ?: "GitHub did not answer"
                entry.failedAt = nanos()
                entry.reading = null
            }
            revision.update { it + 1 }
        } finally {
            // This removes only when the key still maps to this job, so a newer read for the same
            // key keeps its place.
            currentCoroutineContext()[Job]?.let { readings.remove(key, it) }
        }
    }

    /**
     * Reads until nothing is missing: the first week and the open pulls when nothing is kept, what
     * changed since the last check on a catch-up, and up to [PARALLEL] older weeks at a time until
     * the reach is covered.
     */
    private suspend fun fetch(
        entry: Entry,
        key: HistoryKey,
        newest: Instant,
        queries: Queries,
        search: (String) -> Searched
    ) {
        while (true) {
            val kept = entry.kept
            val reach = entry.reach ?: newest
            when {
                kept == null -> {
                    // The time is taken before asking and moved back by OVERLAP, so changes made
                    // during or just before the read are asked again on the next catch-up.
                    val askedAt = clock.instant().minus(OVERLAP)
                    asks.incrementAndGet()
                    val (recent, open) = coroutineScope(WeekAndOpenRead(queries, newest, search))
                    val history = KeptHistory(emptyList(), from = newest, checkedAt = askedAt, complete = true)
                        .with(recent)
                        .with(open)
                    land(entry, key, history, caught = true)
                }

                // Only what changed since the last check is asked.
                entry.catchUp -> {
                    val askedAt = clock.instant().minus(OVERLAP)
                    asks.incrementAndGet()
                    val changed = readAsk(search, queries.changedAfter(kept.checkedAt))
                    val history = entry.kept!!.with(changed, checkedAt = askedAt)
                    land(entry, key, history, caught = true)
                }

                reach < kept.from -> {
                    // Each pair is a week start and the start one calendar week earlier in the
                    // clock's zone. Pairs stop once a start is not after reach, and at most
                    // PARALLEL are taken. With reach five weeks back, three weeks are read and the
                    // loop comes round for the rest.
                    val weeks = generateSequence(kept.from) { it.atZone(clock.zone).minusWeeks(1).toInstant() }
                        .zipWithNext()
                        .takeWhile { (s, _) -> s > reach }
                        .take(PARALLEL)
                        .toList()
                    coroutineScope(OlderWeeksRead(weeks, this, queries, search, entry, key))
                }

                else -> {
                    // Checking for more work and clearing reading happen under the lock that
                    // history holds. A concurrent history call then either sees reading still set,
                    // and this loop picks up its lower reach or catch-up, or sees it cleared and
                    // starts a new read.
                    val done = entry.lock.withLock {
                        val current = entry.kept!!
                        val afterCurrent = entry.reach ?: reach
                        val more = entry.catchUp || afterCurrent < current.from
                        if (!more) entry.reading = null
                        !more
                    }
                    if (done) {
                        revision.update { it + 1 }
                        return
                    }
                }
            }
        }
    }

    /** Keeps [next], writes it to disk and, when [caught], marks the history caught up. */
    internal fun land(entry: Entry, key: HistoryKey, next: KeptHistory, caught: Boolean = false) {
        entry.kept = next
        if (caught) {
            entry.catchUp = false
            entry.caughtUpAt = nanos()
        }
        write(key, next)
        revision.update { it + 1 }
    }

    /** Waits until no read is running. */
    suspend fun settled() {
        while (true) {
            // One read is joined at a time, then the map is looked at again. Finished reads remove
            // themselves and new ones may have started.
            val reading = readings.values.firstOrNull() ?: return
            reading.join()
        }
    }

    fun invalidateAll() {
        // The entries go too, so the next history call reads the disk again.
        readings.values.forEach { it.cancel() }
        readings.clear()
        entries.invalidateAll()
        revision.update { it + 1 }
    }

    /** Reports the memory cache, and the disk space if any, to [registry]. */
    fun register(registry: CacheRegistry, name: String) {
        registry.register(
            name,
            {
                CacheReport(
                    name = name,
                    kind = "memory",
                    entries = entries.size,
                    hits = fresh.get(),
                    misses = asks.get(),
                    errors = failures.get(),
                    config = "${CacheRegistry.words(POLICY)} · read a week at a time on Refresh or a fetch, " +
                        "pull or push, then only what changed is asked · ${fromDisk.get()} read from disk"
                )
            },
            PullStoreClear(this)
        )
        disk.get()?.let(registry::register)
    }

    /** What is kept on disk for [key], or null when there is none or it cannot be read. */
    private fun read(key: HistoryKey): KeptHistory? {
        val space = disk.get() ?: return null
        // Unreadable disk data counts as none.
        return runCatching {
            space.get(key.scope, VALUE)?.let { Json.mapper.readValue(it, KeptHistory::class.java) }
        }.getOrNull()
    }

    private fun write(key: HistoryKey, history: KeptHistory) {
        val space = disk.get() ?: return
        // A failed write is ignored; the history stays in memory.
        runCatching { space.put(key.scope, VALUE, Json.mapper.writeValueAsBytes(history)) }
    }

    /** The search queries the history asks GitHub with. */
    interface Queries {
        fun changedBetween(from: Instant, until: Instant): String

        /** Pull requests changed after [at]. */
        fun changedAfter(at: Instant): String

        fun open(): String
    }

    companion object {
        /** Runs the blocking [search] on the IO dispatcher. */
        internal suspend fun readAsk(search: (String) -> Searched, q: String): Searched =
            runInterruptible(Dispatchers.IO) { search(q) }

        /** Within this time of the last catch-up, or of a failure, a refresh does not read again. */
        val REFRESHED: Duration = Duration.ofSeconds(15)

        /** Taken off the time of asking, so changes close to it are asked again. */
        val OVERLAP: Duration = Duration.ofMinutes(2)

        /** How many weeks are asked of GitHub at a time. */
        const val PARALLEL = 3

        val POLICY = MemoryPolicy(maxEntries = 16, ttl = Duration.ofMinutes(30))
        val DISK = DiskPolicy(Duration.ofDays(90))
        const val DISK_VERSION = 2

        private const val VALUE = "history"
    }
}
