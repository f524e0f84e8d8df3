package com.altatix.codereview.github.week

import com.altatix.git.GitHistoryCache
import com.altatix.git.GitRepository
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Main-line merge readings from a [com.altatix.git.GitHistoryCache], handed out while the git read
 * behind them happens in the background.
 *
 * [merges] answers at once with the last reading kept for a folder, re-filtered to the asked
 * since-date, or with `null`, and starts a read that fills the kept reading in. A read that was
 * overtaken by a newer question is repeated against [asked]; [settled] waits until no read is
 * running.
 */
class MainLineMerges(
    private val histories: () -> GitHistoryCache?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /** The newest reading kept per folder. */
    private val kept = ConcurrentHashMap<Path, Read>()
    /** The earliest since-date asked per folder — the floor the reading must cover. */
    internal val wanted = ConcurrentHashMap<Path, Instant>()

    /**
     * How often each folder's reading has been asked for. [start] snapshots this count before
     * each read and reads again when it moved meanwhile.
     */
    private val asks = ConcurrentHashMap<Path, AtomicLong>()

    /** The reads currently running, so [settled] can await them. */
    internal val reading = ConcurrentHashMap<Path, Job>()

    private val revision = MutableStateFlow(0L)

    /**
     * Ticks each time a read lands a reading that differs in head or floor from the one kept
     * before, or fills an empty slot.
     */
    val changes: StateFlow<Long> = revision.asStateFlow()

    /** A main-line reading: its tip and the merges from [from]. */
    class Read(val head: String?, val merges: List<PullRecord>, val from: Instant)

    /**
     * The kept merges on the main line from [since], or `null` when there is no cache, no kept
     * reading yet, or the kept one starts after [since]. Every call starts a fresh read covering
     * the earliest since-date asked.
     */
    fun merges(folder: Path, repository: String, web: String, since: Instant): Read? {
        val cache = histories() ?: return null
        val last = kept[folder]
        wanted.merge(folder, since) { a, b -> minOf(a, b) }
        asked(folder).incrementAndGet()
        start(cache, folder, repository, web)
        return last?.takeIf { it.from <= since }?.let { read -> Read(read.head, read.merges.filter { it.mergedAt!! >= since }, since) }
    }

    /**
     * Start filling [folder]'s reading unless a read is already running for it. The read repeats
     * while questions keep arriving during it; the guard is released only once it has finished,
     * and a question landing after that is picked up by a new start.
     */
    internal fun start(cache: GitHistoryCache, folder: Path, repository: String, web: String) {
        reading.computeIfAbsent(folder) {
            scope.launch(start = CoroutineStart.LAZY) {
                var seen = 0L
                try {
                    while (true) {
                        seen = asked(folder).get()
                        val read = read(cache, folder, repository, web, wanted.getValue(folder)) ?: break
                        keep(folder, read)
                        if (asked(folder).get() == seen) break
                    }
                } catch (e: Throwable) {
                    // Clearing before the throw lets the next question start afresh.
                    reading.remove(folder)
                    throw e
                }
                reading.remove(folder)
                // A question can land between finishing a pass and releasing the guard, when its
                // own start was still swallowed as a duplicate. Picking it up here keeps it from
                // being lost.
                if (asked(folder).get() != seen) start(cache, folder, repository, web)
            }
        }.start()
    }

    internal fun asked(folder: Path): AtomicLong = asks.computeIfAbsent(folder) { AtomicLong() }

    /** Suspend until every running read has landed — at once when none are running. */
    suspend fun settled() { while (true) (reading.values.firstOrNull() ?: return).join() }

    internal suspend fun read(cache: GitHistoryCache, folder: Path, repository: String, web: String, from: Instant): Read? {
        val line = runInterruptible(Dispatchers.IO) { GitRepository.shared(folder).use { it?.mainLine() } } ?: return null
        val history = try {
            cache.history(folder, from.toEpochMilli(), line)
        } catch (e: CancellationException) {
            throw e // cancellation must propagate
        } catch (_: Exception) {
            null // any other failure leaves the reading absent
        } ?: return null
        return Read(history.head, LocalMerges.of(history, repository, web), from)
    }

    internal fun keep(folder: Path, read: Read) {
        val previous = kept.put(folder, read)
        if (previous == null || previous.head != read.head || previous.from != read.from) revision.update { it + 1 }
    }
}
