package com.altatix.git

import java.nio.file.Path
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryCache
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.util.FS

/**
 * A repository opened for reading, shared with every other reader of the same folder: JGit's
 * repository cache keeps it open between reads, and [close] gives this share back.
 *
 * Paths go both ways between the work tree and the opened folder: [local] turns a work-tree path
 * into one under the folder, [tracked] the other way round.
 */
class GitRepository private constructor(
    internal val repository: Repository,
    // The opened part's place under the work tree's top, with a trailing slash; empty at the top.
    private val strip: String,
    // The part's dir under the opened folder, with a trailing slash; empty for the folder itself.
    private val add: String,
) : AutoCloseable {

    override fun close() {
        repository.close()
    }

    /**
     * The repository's main line, as a full ref name: the branch `origin/HEAD` points at, else
     * `origin/main`, `origin/master`, `main` or `master`. Null when there is none of them.
     */
    fun mainLine(): String? {
        val origin = repository.exactRef("refs/remotes/origin/HEAD")
        if (origin != null && origin.isSymbolic) return origin.target.name
        return MAIN_LINES.firstOrNull { repository.exactRef(it) != null }
    }

    /** The commit [rev] (a branch, tag, sha or expression) names, or null when it names none. */
    fun resolve(rev: String): Revision? =
        runCatching { repository.resolve("$rev^{commit}") }.getOrNull()?.let { Revision(it.name) }

    /** A revision resolved to its commit. */
    data class Revision(val sha: String)

    /** The work-tree folder the opened folder's paths lie in; empty for the whole tree. */
    internal val under: String get() = strip.removeSuffix("/")

    /** [path] of the work tree as a path under the opened folder, or null when it lies outside it. */
    internal fun local(path: String): String? =
        if (path.startsWith(strip)) add + path.removePrefix(strip) else null

    /** [path] under the opened folder as a work-tree path, or null when it is not in this repository. */
    internal fun tracked(path: String): String? =
        if (path.startsWith(add)) strip + path.removePrefix(add) else null

    companion object {
        private val MAIN_LINES =
            listOf("refs/remotes/origin/main", "refs/remotes/origin/master", "refs/heads/main", "refs/heads/master")

        /**
         * The repository holding [part] of [root] (a folder path under it, empty for [root] itself),
         * with paths relative to [root]; null outside a repository or in a bare one.
         */
        fun shared(root: Path, part: String = ""): GitRepository? {
            val folder = runCatching { root.resolve(part).toRealPath() }.getOrNull() ?: return null
            val gitDir = FileRepositoryBuilder().readEnvironment().findGitDir(folder.toFile()).gitDir ?: return null
            val repository = runCatching {
                RepositoryCache.open(RepositoryCache.FileKey.exact(gitDir, FS.DETECTED), true)
            }.getOrNull() ?: return null
            if (repository.isBare) {
                repository.close()
                return null
            }
            val top = repository.workTree.toPath().toRealPath()
            val strip = top.relativize(folder).joinToString("/").let { if (it.isEmpty()) "" else "$it/" }
            val add = part.trim('/').let { if (it.isEmpty()) "" else "$it/" }
            return GitRepository(repository, strip, add)
        }
    }
}
