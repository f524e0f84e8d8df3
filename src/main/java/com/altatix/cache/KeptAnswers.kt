package com.altatix.cache

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Computed answers kept by folder and key, in memory and, once given a [DiskSpace], on disk. An
 * answer is served only for the fingerprint it was computed under; a new fingerprint computes it
 * again. Only answers [keep] accepts are kept.
 */
class KeptAnswers<V : Any>(
    scope: CoroutineScope,
    private val policy: MemoryPolicy,
    private val encode: (V) -> ByteArray,
    private val decode: (ByteArray) -> V,
    private val keep: (V) -> Boolean = { true },
) : ReportingCache {
    private val memory = MemoryCache<String, V>(scope, policy)
    private val disk = AtomicReference<DiskSpace?>(null)
    private val fromDisk = AtomicLong()

    /** Keeps answers in [space] as well, and looks for them there. */
    fun keepOn(space: DiskSpace) = disk.set(space)

    /**
     * The answer kept for [key] in [root] under [fingerprint]: from memory, else from disk, else
     * what [compute] gives.
     */
    suspend fun get(root: String, key: String, fingerprint: String, compute: suspend () -> V): V {
        val id = fingerprint(root, key, fingerprint)
        val answer = memory.get(id) {
            read(root, key, fingerprint) ?: compute().also { if (keep(it)) write(root, key, fingerprint, it) }
        }
        if (!keep(answer)) memory.invalidate(id)
        return answer
    }

    /** The answer on disk when it was kept under [fingerprint] and still reads. */
    private fun read(root: String, key: String, fingerprint: String): V? {
        val bytes = disk.get()?.get(root, key) ?: return null
        val mark = fingerprint.toByteArray()
        if (bytes.size <= mark.size || !bytes.copyOfRange(0, mark.size).contentEquals(mark) || bytes[mark.size] != NEWLINE) {
            return null
        }
        return runCatching { decode(bytes.copyOfRange(mark.size + 1, bytes.size)) }.getOrNull()
            ?.also { fromDisk.incrementAndGet() }
    }

    /** Writes [answer] to disk under [fingerprint], in place of the one kept for [key] before. */
    private fun write(root: String, key: String, fingerprint: String, answer: V) {
        val space = disk.get() ?: return
        runCatching { space.put(root, key, fingerprint.toByteArray() + NEWLINE + encode(answer)) }
    }

    override fun report(name: String): CacheReport = memory.report(name).let {
        it.copy(
            hits = it.hits + fromDisk.get(),
            misses = it.misses - fromDisk.get(),
            config = "${it.config}, then on disk when there is one · ${fromDisk.get()} read from disk",
        )
    }

    override fun clear() = memory.invalidateAll()

    companion object {
        private const val NEWLINE = '\n'.code.toByte()

        /** A SHA-256 digest, in hex, of [parts] in order; no two lists of parts share one. */
        fun fingerprint(vararg parts: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            parts.forEach { digest.update("${it.length}:$it".toByteArray()) }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
