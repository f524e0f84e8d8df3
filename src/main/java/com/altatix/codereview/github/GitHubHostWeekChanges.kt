package com.altatix.codereview.github

// Sums the three weekly change counts.
internal class GitHubHostWeekChanges : suspend (Long, Long, Long) -> Long {
    /**
     * Plain Long addition: a sum past Long.MAX_VALUE wraps negative without error.
     */
    override suspend fun invoke(github: Long, git: Long, synced: Long): Long =
        github + git + synced
}
