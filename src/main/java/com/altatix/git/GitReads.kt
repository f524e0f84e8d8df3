package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.PathFilter

/**
 * The read half of the local Git surface, for the open folder [root] gives: file texts at a
 * revision, and the refs. [files] lists the working tree's files (relative to the root, ignores
 * applied), which is what `WORKTREE` reads.
 */
class GitReads(
    private val root: () -> Path?,
    private val files: suspend () -> List<String>,
    private val scopes: GitScopes = GitScopes(),
) {
    /**
     * Path → text of every file whose name ends with [suffix] (any case) in the whole tree at
     * [ref]: a commit, or `WORKTREE` for the files on disk. Binary files are left out.
     */
    suspend fun texts(ref: String, suffix: String): Map<String, String> {
        val top = root() ?: throw IllegalStateException("No folder is open.")
        if (ref == WORKTREE) {
            val paths = files().filter { it.endsWith(suffix, ignoreCase = true) }
            return runInterruptible(Dispatchers.IO) {
                paths.mapNotNull { path -> runCatching { path to Files.readString(top.resolve(path)) }.getOrNull() }
                    .toMap()
            }
        }
        return runInterruptible(Dispatchers.IO) {
            val git = open(top) ?: throw IllegalStateException("The open folder is not in a Git repository.")
            git.use { read(it, ref, suffix) }
        }
    }

    /** The branches, remote branches and tags of the open folder's first repository. */
    suspend fun info(): GitInfo = runInterruptible(Dispatchers.IO) {
        val top = root() ?: return@runInterruptible GitInfo(emptyList())
        open(top)?.use { GitInfo(refs(it.repository)) } ?: GitInfo(emptyList())
    }

    private fun open(top: Path): GitRepository? =
        GitRepository.shared(top, scopes.lookup(top).firstOrNull().orEmpty())

    private fun read(git: GitRepository, ref: String, suffix: String): Map<String, String> {
        val repository = git.repository
        val commit = repository.resolve("$ref^{commit}") ?: throw IllegalArgumentException("Unknown revision $ref.")
        val out = LinkedHashMap<String, String>()
        TreeWalk(repository).use { walk ->
            walk.addTree(RevWalk(repository).use { it.parseCommit(commit).tree })
            walk.isRecursive = true
            if (git.under.isNotEmpty()) walk.filter = PathFilter.create(git.under)
            while (walk.next()) {
                val path = git.local(walk.pathString) ?: continue
                if (!path.endsWith(suffix, ignoreCase = true)) continue
                val bytes = repository.open(walk.getObjectId(0)).bytes
                if (!RawText.isBinary(bytes)) out[path] = String(bytes, Charsets.UTF_8)
            }
        }
        return out
    }

    private fun refs(repository: Repository): List<GitRef> {
        val db = repository.refDatabase
        fun of(prefix: String, kind: String) =
            db.getRefsByPrefix(prefix).filter { !it.isSymbolic }.mapNotNull { ref ->
                val id = db.peel(ref).let { it.peeledObjectId ?: it.objectId } ?: return@mapNotNull null
                GitRef(Repository.shortenRefName(ref.name), id.name, kind)
            }
        return of(Constants.R_HEADS, "branch") + of(Constants.R_REMOTES, "remote") + of(Constants.R_TAGS, "tag")
    }

    companion object {
        /** The revision name for the working tree's uncommitted state. */
        const val WORKTREE = "WORKTREE"
    }
}

/** A repository's [refs]. */
data class GitInfo(val refs: List<GitRef>)

/** A ref: its short [name] (`main`, `origin/main`, `v1.0`), the commit [sha], and [kind] (`branch`, `remote` or `tag`). */
data class GitRef(val name: String, val sha: String, val kind: String)
