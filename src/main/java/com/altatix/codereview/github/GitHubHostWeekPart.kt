/*
 * Defers one gitHub.part call for source, newest, reach and asked until it is invoked; the scope
 * goes unused.
 */
package com.altatix.codereview.github

import com.altatix.codereview.github.week.RepositoryHistory
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

internal class GitHubHostWeekPart(
    private val gitHub: GitHubHost,
    private val source: GitHubHost.Source,
    private val newest: Instant?,
    private val reach: Instant,
    private val asked: Boolean,
) : suspend (CoroutineScope) -> Pair<RepositoryHistory, Set<String>> {
    /**
     * newest is nullable, but it must be set by the time of this call, or !! throws
     * NullPointerException.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<RepositoryHistory, Set<String>> =
        gitHub.part(source, newest!!, reach, asked)
}
