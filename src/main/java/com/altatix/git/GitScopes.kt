package com.altatix.git

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

/**
 * The repositories under open folders, found once per folder and kept. Safe to share between
 * threads.
 */
class GitScopes {
    /**
     * Keyed by the absolute, normalized folder, so `a/../b` and `b` share one entry. An entry is
     * never dropped, so a repository made later under a folder already seen is not found.
     */
    private val found = ConcurrentHashMap<Path, List<GitScope.Part>>()

    /** The git layout of [root]: the repository it lies in and those nested below it; null when there is none. */
    fun scope(root: Path): GitScope? =
        parts(root).takeIf { it.isNotEmpty() }?.let(::GitScope)

    /** The parts' dirs, in the order refs are looked up: the first is the repository whose refs are read. */
    fun lookup(root: Path): List<String> = parts(root).map { it.dir }

    private fun parts(root: Path): List<GitScope.Part> =
        found.computeIfAbsent(root.toAbsolutePath().normalize(), ::find)

    // The folder's own repository first, then the repositories in folders up to two levels below it.
    private fun find(root: Path): List<GitScope.Part> {
        // The repository is opened only to learn whether the folder lies in one; `use` closes it
        // at once.
        val own = GitRepository.shared(root)?.use { GitScope.Part("", root) }
        val nested = mutableListOf<GitScope.Part>()
        // A folder that cannot be read is passed over; the rest of the walk goes on.
        Files.walkFileTree(root, emptySet(), NESTED_DEPTH, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (file != root && file.isDirectory() && file.resolve(".git").exists()) {
                    nested += GitScope.Part(root.relativize(file).joinToString("/"), file)
                }
                return FileVisitResult.CONTINUE
            }

            // Folders inside the depth limit arrive here and folders at the limit arrive at
            // visitFile, so both run the same check.
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes) = visitFile(dir, attrs)

            override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
        })
        // The folder's own repository comes first, then nested ones sorted by path, so the lookup
        // order is stable.
        return listOfNotNull(own) + nested.sortedBy { it.dir }
    }

    private companion object {
        const val NESTED_DEPTH = 2
    }
}

/** The git layout of an open folder: its [parts], each a repository the folder holds or lies in. */
class GitScope(val parts: List<Part>) {
    /** A repository under the open folder: [dir] relative to the folder (empty for the folder itself), at [folder]. */
    data class Part(val dir: String, val folder: Path)
}
