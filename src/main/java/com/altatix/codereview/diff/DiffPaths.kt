package com.altatix.codereview.diff

/**
 * Match the path a finding/thread names against the paths of a diff: an exact match first, else the
 * one file whose path ends with it, or that it ends with.
 *
 * Backticks, `./`, `a/` and `b/` prefixes and anything from ` (` on are dropped before matching.
 */
object DiffPaths {
    fun resolve(path: String, files: Map<String, FileDiff>): FileDiff? {
        val p = path
            .trim().trim('`')
            .removePrefix("./")
            .removePrefix("a/")
            .removePrefix("b/")
            .substringBefore(" (")
        files[p]?.let { return it }
        val near = files.values.filter { it.path.endsWith("/$p") || p.endsWith("/${it.path}") }
        return near.singleOrNull()
    }
}
