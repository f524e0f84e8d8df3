package com.altatix.changes

import com.altatix.client.response.FileChange
import com.altatix.git.GitReads
import com.altatix.git.GitRepository
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffEntry.ChangeType
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.EditList
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.IndexDiff
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.PathFilter
import org.eclipse.jgit.treewalk.filter.PathFilterGroup
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * A review range opened on a repository of the open folder [root]: the [base] commit and the
 * [head] commit, or the working tree (with the index) when [head] is null. Paths are relative to
 * the open folder.
 */
internal class ChangeRange private constructor(
    private val root: Path,
    private val git: GitRepository,
    val base: RevCommit,
    val head: RevCommit?,
) : AutoCloseable {
    private val repository get() = git.repository

    override fun close() {
        git.close()
    }

    /** The changed files, each with its status, line counts and the blob ids of both sides. */
    fun files(): List<Pair<FileChange, String>> =
        DiffFormatter(DisabledOutputStream.INSTANCE).use { f ->
            f.setRepository(repository)
            f.isDetectRenames = true
            val entries = if (head != null) {
                if (git.under.isNotEmpty()) f.setPathFilter(PathFilter.create(git.under))
                f.scan(base.tree, head.tree)
            } else {
                // The index says which paths may differ, so only those are read from disk.
                val paths = worktreePaths().ifEmpty { return emptyList() }
                f.setPathFilter(PathFilterGroup.createFromStrings(paths))
                val tree = repository.newObjectReader().use { CanonicalTreeParser(null, it, base.tree) }
                f.scan(tree, FileTreeIterator(repository))
            }
            entries.mapNotNull { entry -> file(f, entry) }
        }

    /** [path]'s bytes at the base, or null when the base has no such file. */
    fun baseBytes(path: String): ByteArray? = blob(base, path)

    /** [path]'s bytes at the head (on disk for the working tree), or null when it has no such file. */
    fun headBytes(path: String): ByteArray? {
        if (head != null) return blob(head, path)
        val file = root.resolve(path).normalize().takeIf { it.startsWith(root.normalize()) } ?: return null
        return if (Files.isRegularFile(file)) Files.readAllBytes(file) else null
    }

    /** The messages of the commits the range brings in, oldest first. */
    fun messages(): List<String> =
        RevWalk(repository).use { walk ->
            val tip = head ?: repository.resolve("HEAD")?.let(walk::parseCommit) ?: return emptyList()
            walk.sort(RevSort.REVERSE)
            walk.markStart(walk.parseCommit(tip))
            walk.markUninteresting(walk.parseCommit(base))
            walk.map { it.fullMessage.trim() }
        }

    private fun file(f: DiffFormatter, entry: DiffEntry): Pair<FileChange, String>? {
        val path = git.local(if (entry.changeType == ChangeType.DELETE) entry.oldPath else entry.newPath) ?: return null
        val moved = entry.changeType == ChangeType.RENAME
        var added = 0
        var removed = 0
        for (edit in f.toFileHeader(entry).toEditList()) {
            added += edit.lengthB
            removed += edit.lengthA
        }
        val status = when (entry.changeType) {
            ChangeType.ADD, ChangeType.COPY -> "added"
            ChangeType.DELETE -> "deleted"
            ChangeType.RENAME -> "renamed"
            else -> "modified"
        }
        val change = FileChange(path, status, added, removed, if (moved) git.local(entry.oldPath) else null)
        return change to "${entry.oldId.name()}..${entry.newId.name()}"
    }

    // Every path whose index or working copy may differ from the base.
    private fun worktreePaths(): Set<String> {
        val diff = IndexDiff(repository, base.tree, FileTreeIterator(repository))
        if (git.under.isNotEmpty()) diff.setFilter(PathFilter.create(git.under))
        diff.diff()
        return with(diff) { added + changed + removed + missing + modified + untracked + conflicting }
    }

    private fun blob(commit: RevCommit, path: String): ByteArray? {
        val tracked = git.tracked(path) ?: return null
        return TreeWalk.forPath(repository, tracked, commit.tree)?.use { repository.open(it.getObjectId(0)).bytes }
    }

    companion object {
        /** Opens [base]..[head] (`WORKTREE` for the working tree) on [root]'s repository at [part]. */
        fun open(root: Path, part: String, base: String, head: String): ChangeRange {
            val git = GitRepository.shared(root, part)
                ?: throw IllegalStateException("The open folder is not in a Git repository.")
            try {
                RevWalk(git.repository).use { walk ->
                    fun commit(rev: String): RevCommit =
                        git.repository.resolve("$rev^{commit}")?.let(walk::parseCommit)
                            ?: throw IllegalArgumentException("Unknown revision $rev.")
                    return ChangeRange(root, git, commit(base), if (head == GitReads.WORKTREE) null else commit(head))
                }
            } catch (e: Exception) {
                git.close()
                throw e
            }
        }

        /** The text of [bytes], or null when absent or binary. */
        fun text(bytes: ByteArray?): String? = bytes?.takeUnless(RawText::isBinary)?.toString(Charsets.UTF_8)

        /** The line edits between two texts (an absent text has no lines), by JGit's histogram diff. */
        fun edits(base: String?, head: String?): EditList {
            val a = RawText(base.orEmpty().toByteArray())
            val b = RawText(head.orEmpty().toByteArray())
            return DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM).diff(RawTextComparator.DEFAULT, a, b)
        }
    }
}
