package com.altatix.git

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.AnyObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * Main-line histories read from the repositories' commits. Each commit's added and removed line
 * counts are the costly part of a read, so they are kept by sha and a later read only counts the
 * new commits. Safe to share between threads.
 */
class GitHistoryCache {
    private val counts = ConcurrentHashMap<String, IntArray>()

    /**
     * The history of [folder]'s main line [line] (a ref name, as [GitRepository.mainLine] gives)
     * from [since] (epoch milliseconds) on: the main-line commits and those their merges brought
     * in. Null outside a repository or when [line] names no commit.
     */
    suspend fun history(folder: Path, since: Long, line: String): GitHistory? = runInterruptible(Dispatchers.IO) {
        GitRepository.shared(folder)?.use { read(it.repository, since, line) }
    }

    private fun read(repository: Repository, since: Long, line: String): GitHistory? {
        val tip = repository.resolve("$line^{commit}") ?: return null
        val commits = RevWalk(repository).use { walk ->
            walk.markStart(walk.parseCommit(tip))
            walk.revFilter = CommitTimeRevFilter.after(since)
            walk.toList()
        }
        val bySha = commits.associateBy { it.name }
        // The main line is the tip's first-parent chain.
        val mainline = HashSet<String>()
        var at = bySha[tip.name]
        while (at != null && mainline.add(at.name)) at = at.parents.firstOrNull()?.let { bySha[it.name] }
        return DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
            diff.setRepository(repository)
            diff.isDetectRenames = true
            GitHistory(tip.name, commits.map { commit(diff, it, it.name in mainline) })
        }
    }

    private fun commit(diff: DiffFormatter, c: RevCommit, mainline: Boolean): GitCommit {
        val lines = counts.computeIfAbsent(c.name) { count(diff, c.parents.firstOrNull(), c) }
        return GitCommit(
            sha = c.name,
            parents = c.parents.map { it.name },
            subject = c.shortMessage,
            author = c.authorIdent.name,
            time = c.commitTime * 1000L,
            merge = c.parentCount > 1,
            mainline = mainline,
            added = lines[0],
            removed = lines[1],
        )
    }

    // Lines added and removed against the first parent (everything, for a root commit).
    private fun count(diff: DiffFormatter, parent: AnyObjectId?, commit: AnyObjectId): IntArray {
        val out = IntArray(2)
        for (entry in diff.scan(parent, commit)) {
            for (edit in diff.toFileHeader(entry).toEditList()) {
                out[0] += edit.lengthB
                out[1] += edit.lengthA
            }
        }
        return out
    }
}

/** A main line's history: its tip [head] when read, and the [commits] from the asked date on. */
data class GitHistory(val head: String?, val commits: List<GitCommit>)

/**
 * One commit: [parents] first parent first, [subject] its message's first line, [author] a name,
 * [time] in epoch milliseconds, [merge] when it has several parents, [mainline] when it is on the
 * main line's first-parent chain, and the lines it [added] and [removed] against its first parent.
 */
data class GitCommit(
    val sha: String,
    val parents: List<String>,
    val subject: String,
    val author: String,
    val time: Long,
    val merge: Boolean,
    val mainline: Boolean,
    val added: Int,
    val removed: Int,
)
