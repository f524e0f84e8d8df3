package com.altatix.codereview.github.week

import java.time.Instant

/**
 * Folds per-repository pull history into one, across every repository shown at once.
 *
 * The records are concatenated rather than summed, so everything downstream sees one
 * repository per record. The coverage markers keep the most conservative value: the window
 * is only trusted when it is trusted for every part.
 */
object CombinedHistory {
    fun of(parts: List<RepositoryHistory>): PullHistory {
        val failed = parts.filter { it.github.failed != null }
        return PullHistory(
            pulls = parts.flatMap(::records),
            complete = parts.all { it.github.complete },
            fetchedAt = parts.map { it.github.fetchedAt }.filter { it > 0L }.minOrNull() ?: 0L,
            // Coverage starts where the least-covered repository starts.
            // A single repository without a known start makes the whole view unknowable.
            from = parts.map { it.github.from }.let {
                if (it.isEmpty() || it.any { from -> from == null }) null else it.filterNotNull().maxOrNull()
            },
            // The window used for the local records starts at the latest per-repository merge boundary.
            mergesFrom = parts.map(::merges).let {
                if (it.isEmpty() || it.any { merge -> merge == null }) null else it.filterNotNull().maxOrNull()
            },
            loading = parts.any { it.github.loading },
            failed = when {
                failed.isEmpty() -> null
                parts.size == 1 -> failed.single().github.failed
                else -> failed.joinToString("; ") { "${it.repository}: ${it.github.failed}" }
            }
        )
    }

    /**
     * The oldest boundary to merge back to: whichever of fetched coverage and once-merged
     * coverage reaches further.
     */
    private fun merges(part: RepositoryHistory): Instant? =
        listOfNotNull(part.localFrom, part.github.from).minOrNull()

    private fun records(part: RepositoryHistory): List<PullRecord> {
        val fetched = part.github.pulls.map { it.copy(repository = part.repository) }
        val reached = part.github.from      // the window edge of the fetched data
        val fetchedNumbers = fetched.map(PullRecord::number).toHashSet()
        val logins = logins(part.local, fetched)
        val local = part.local
            // Inside the fetched window, data GitHub no longer has (moved or deleted) is not counted.
            .filter { local ->
                fetchedNumbers.none { it == local.number } &&
                    (reached == null || local.mergedAt!! < reached)
            }
            // The GitHub login wins over this machine's git-config name.
            .map { it.copy(author = it.author?.let { name -> logins[name] ?: name }, repository = part.repository) }
        return fetched + local
    }

    /**
     * Display name -> login, from the pulls both sources have seen. Lets a merge made under the
     * machine's git-config name attach to the GitHub login, so one author is not counted twice.
     */
    private fun logins(local: List<PullRecord>, fetched: List<PullRecord>): Map<String, String> {
        val byNumber = fetched.associateBy(PullRecord::number)
        return local.mapNotNull { merge ->
            val name = merge.author ?: return@mapNotNull null
            val login = byNumber[merge.number]?.author ?: return@mapNotNull null
            name to login
        }.toMap()
    }
}
