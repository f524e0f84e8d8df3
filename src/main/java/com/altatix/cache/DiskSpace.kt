package com.altatix.cache

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * One named space of a [DiskCache]: byte values in files of [folder], each found by a scope and a
 * name. A file unread and unwritten for the policy's idle time is deleted.
 */
class DiskSpace internal constructor(
    /** The name the space was asked for and is reported under. */
    val name: String,
    private val folder: Path,
    version: Int,
    private val policy: DiskPolicy,
) : ReportingCache {
    private val hits = AtomicLong()
    private val misses = AtomicLong()
    private val errors = AtomicLong()

    init {
        Files.createDirectories(folder)
        val stamp = folder.resolve(VERSION)
        if (!stamp.exists() || stamp.readText().trim() != version.toString()) {
            files().forEach { it.deleteIfExists() }
            stamp.writeText(version.toString())
        }
        files().filter(::expired).forEach { it.deleteIfExists() }
    }

    /** The bytes kept for [scope] and [name], or null when there are none or they expired. */
    fun get(scope: String, name: String): ByteArray? {
        val file = file(scope, name)
        return try {
            if (!file.exists() || expired(file)) {
                file.deleteIfExists()
                misses.incrementAndGet()
                null
            } else {
                Files.readAllBytes(file).also {
                    Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()))
                    hits.incrementAndGet()
                }
            }
        } catch (failure: IOException) {
            errors.incrementAndGet()
            null
        }
    }

    /** Keeps [bytes] for [scope] and [name], in place of what was kept before. */
    fun put(scope: String, name: String, bytes: ByteArray) {
        try {
            val temp = Files.createTempFile(folder, ".", ".tmp")
            Files.write(temp, bytes)
            Files.move(temp, file(scope, name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (failure: IOException) {
            errors.incrementAndGet()
            throw failure
        }
    }

    override fun report(name: String): CacheReport {
        val files = files()
        return CacheReport(
            name = name,
            kind = "disk",
            entries = files.size.toLong(),
            hits = hits.get(),
            misses = misses.get(),
            errors = errors.get(),
            config = "files in $folder, each deleted after ${CacheRegistry.words(policy.idle)} unread · " +
                "${files.sumOf { runCatching { Files.size(it) }.getOrDefault(0L) } / 1024} KB",
        )
    }

    override fun clear() {
        files().forEach { it.deleteIfExists() }
    }

    private fun file(scope: String, name: String): Path = folder.resolve(KeptAnswers.fingerprint(scope, name))

    /** The value files; the version stamp and files being written start with a dot. */
    private fun files(): List<Path> = folder.listDirectoryEntries().filter { !it.name.startsWith(".") }

    private fun expired(file: Path): Boolean =
        System.currentTimeMillis() - file.getLastModifiedTime().toMillis() >= policy.idle.toMillis()

    private companion object {
        const val VERSION = ".version"
    }
}
