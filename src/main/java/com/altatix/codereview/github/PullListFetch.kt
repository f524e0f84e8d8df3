/*
 * Fetches the pull requests that match a query for the connected repository, passing along the
 * given etag, which may be null.
 */
package com.altatix.codereview.github

import com.altatix.cache.RevalidatingCache
import kotlinx.coroutines.runInterruptible

internal class PullListFetch(
    private val github: GitHubClient,
    private val connection: GitHubHost.Connection,
    private val query: PullRequestQuery,
) : suspend (String?) -> RevalidatingCache.Answer<List<GitHubClient.Pull>> {
    /**
     * runInterruptible lets coroutine cancellation interrupt the blocking call.
     */
    override suspend fun invoke(etag: String?): RevalidatingCache.Answer<List<GitHubClient.Pull>> =
        runInterruptible { github.pulls(connection.repo, query, etag) }
}
