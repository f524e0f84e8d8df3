package com.altatix.codereview.github

// Sums the three weekly change counts.
internal class GitHubHostWeekChangesClosure : suspend (Long, Long, Long) -> Long {
    override suspend fun invoke(github: Long, git: Long, synced: Long): Long =
        github + git + synced
}
