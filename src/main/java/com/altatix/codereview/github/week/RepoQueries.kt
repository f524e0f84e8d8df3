/*
 * Adapts one GitHub repository to the PullStore query interface: each method forwards its time
 * bounds, along with the held repo, to PullHistoryQuery and returns the string built there.
 */
package com.altatix.codereview.github.week

import com.altatix.codereview.github.GitHubRepo
import java.time.Instant

/** [PullStore.Queries] for one [repo], each answered by [PullHistoryQuery]. */
class RepoQueries internal constructor(private val repo: GitHubRepo) : PullStore.Queries {
    override fun changedAfter(at: Instant): String = PullHistoryQuery.changedAfter(repo, at)
    override fun changedBetween(from: Instant, until: Instant): String =
        PullHistoryQuery.changedBetween(repo, from, until)
    override fun open(): String = PullHistoryQuery.open(repo)
}
