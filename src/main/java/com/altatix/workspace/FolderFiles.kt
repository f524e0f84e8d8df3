package com.altatix.workspace

import org.eclipse.jgit.ignore.IgnoreNode
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Lists the files of a folder the way git sees them: without `.git` and without what the
 * `.gitignore` files (and the repository's `info/exclude`) ignore. Symbolic links are left out.
 */
internal object FolderFiles {
    /** Files larger than this are listed but not read. */
    const val MAX_BYTES = 1_000_000L

    /** The rules of one ignore file, matched against paths relative to [dir]. */
    private class Rules(val dir: Path, val node: IgnoreNode)

    /** The paths of the files under [root], relative to it with `/`, sorted. */
    fun list(root: Path): List<String> {
        val top = root.toAbsolutePath().normalize()
        val found = mutableListOf<String>()
        /**
         * Ignore files above the folder, up to the repository's top, still apply when a subfolder
         * is opened.
         */
        walk(top, top, inherited(top), found)
        return found.sorted()
    }

    /** Why the file at [path] under [root] is not read: "too large" or "binary"; null when it is read. */
    fun skipped(root: Path, path: String): String? {
        val file = root.resolve(path)
        // This throws when the file is gone.
        if (Files.size(file) > MAX_BYTES) return "too large"
        // Only the first 8000 bytes are searched for a zero byte.
        val head = Files.newInputStream(file).use { it.readNBytes(8000) }
        return if (head.contains(0)) "binary" else null
    }

    private fun walk(top: Path, dir: Path, rules: List<Rules>, found: MutableList<String>) {
        // This folder's `.gitignore` goes last, so ignored() tries it first as the innermost.
        val here = rules + listOfNotNull(read(dir, dir.resolve(".gitignore")))
        val entries = Files.list(dir).use { it.toList() }
        for (entry in entries) {
            // `.git` is skipped by name at every level, whether it is a folder or a file.
            if (entry.fileName.toString() == ".git") continue
            val folder = Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)
            // Links are not followed, so a link to a folder is neither a folder nor a regular file
            // and is left out.
            if (!folder && !Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) continue
            if (ignored(here, entry, folder)) continue
            if (folder) walk(top, entry, here, found) else found += top.relativize(entry).joinToString("/")
        }
    }

    /** The innermost rule that matches decides; a path no rule matches is kept. */
    private fun ignored(rules: List<Rules>, path: Path, folder: Boolean): Boolean {
        for (ignoreFile in rules.asReversed()) {
            // Each ignore file matches paths relative to its own folder.
            val relative = ignoreFile.dir.relativize(path).joinToString("/")
            // Null means no rule in this file matches, so the outer files decide. A negated rule
            // returns false and keeps the path.
            ignoreFile.node.checkIgnored(relative, folder)?.let { return it }
        }
        return false
    }

    /**
     * The rules that reach [root] from above it: the repository's `info/exclude` and the
     * `.gitignore` files from the repository's top down to [root]'s parent. None outside a repository.
     */
    private fun inherited(root: Path): List<Rules> {
        // The repository top is the nearest folder with `.git`, the folder itself included.
        val top = generateSequence(root) { it.parent }.firstOrNull { Files.exists(it.resolve(".git")) } ?: return emptyList()
        // This goes from the top down to the parent; it is empty when the folder is itself the
        // top.
        val above = generateSequence(root.parent) { it.parent }.takeWhile { it.startsWith(top) }.toList().asReversed()
        return listOfNotNull(read(top, top.resolve(".git/info/exclude"))) +
            above.mapNotNull { read(it, it.resolve(".gitignore")) }
    }

    private fun read(dir: Path, file: Path): Rules? {
        if (!Files.isRegularFile(file)) return null
        val node = IgnoreNode()
        Files.newInputStream(file).use { node.parse(file.toString(), it) }
        return Rules(dir, node)
    }
}
