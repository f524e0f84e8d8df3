package com.altatix.codereview.github.week

import com.altatix.git.GitCommit
import com.altatix.git.GitHistory
import java.time.Instant

/**
 * Recovers merged pull requests from the git history alone.
 *
 * Two kinds of mainline commit are recognised: squash commits whose subject ends in
 * `(#number)`, and merge commits whose subject starts with
 * `Merge pull request #number from ...`.
 */
object LocalMerges {

    fun of(history: GitHistory, repository: String, web: String): List<PullRecord> {
        val bySha = history.commits.associateBy { it.sha }
        val mainline = history.commits.filter { it.mainline }
        // distinctBy keeps the first commit per number in history order.
        return mainline
            .mapNotNull { commit -> squash(commit) ?: merge(commit, bySha) }
            .map { (commit, mark) -> record(commit, mark, repository, web) }
            .distinctBy { it.number }
    }

    // A squash commit: the pull request number ends the subject.
    private val SQUASH = Regex("""^(.*\S)\s*\(#(\d{1,9})\)\s*$""")

    // A merge commit of a pull request branch.
    private val MERGE = Regex("""^Merge pull request #(\d{1,9}) from (\S+)""")

    private class Mark(
        val number: Int,
        val title: String,
        val branch: String,
        val author: String,
        val additions: Int,
        val deletions: Int,
    )

    private fun squash(commit: GitCommit): Pair<GitCommit, Mark>? {
        if (commit.merge) return null
        // The subject without its number suffix becomes the title.
        val match = SQUASH.matchEntire(commit.subject) ?: return null
        // At most nine digits, so the number always fits an Int.
        val number = match.groupValues[2].toIntOrNull() ?: return null
        return commit to Mark(number, match.groupValues[1], "", commit.author, commit.added, commit.removed)
    }

    private fun merge(commit: GitCommit, bySha: Map<String, GitCommit>): Pair<GitCommit, Mark>? {
        if (!commit.merge) return null
        val match = MERGE.find(commit.subject) ?: return null
        val number = match.groupValues[1].toIntOrNull() ?: return null
        // For "owner/fix-login" this keeps "fix-login"; a name without '/' is kept whole.
        val branch = match.groupValues[2].substringAfter('/')
        val work = brought(commit, bySha)
        // The second parent is the merged branch tip, so its author stands for the pull request;
        // falls back to the merge commit's author when that sha is absent.
        val author = commit.parents.getOrNull(1)?.let { bySha[it]?.author } ?: commit.author
        return commit to Mark(
            number, branch, branch, author,
            additions = work.sumOf { it.added }, deletions = work.sumOf { it.removed },
        )
    }

    /**
     * The commits this merge brought in: walked from its second and later parents,
     * stopping at mainline commits and at shas missing from the history.
     */
    private fun brought(merge: GitCommit, bySha: Map<String, GitCommit>): List<GitCommit> {
        val seen = HashSet<String>()
        val found = ArrayList<GitCommit>()
        val next = ArrayDeque(merge.parents.drop(1))  // the first parent is the side merged into
        while (next.isNotEmpty()) {
            val sha = next.removeFirst()
            // Branches that fork and rejoin reach the same ancestor twice; skipping seen shas
            // keeps additions and deletions from being counted twice.
            if (!seen.add(sha)) continue
            val commit = bySha[sha] ?: continue       // not in the history we have
            // Stopping at mainline commits counts only the branch's own work, not history it was
            // based on.
            if (commit.mainline) continue
            found.add(commit)
            next.addAll(commit.parents)
        }
        return found
    }

    private fun record(commit: GitCommit, mark: Mark, repository: String, web: String): PullRecord {
        // The history has no opening time, so created and merged share the commit time.
        val at = Instant.ofEpochMilli(commit.time)
        return PullRecord(
            number = mark.number,
            title = mark.title,
            url = "$web/pull/${mark.number}",
            author = mark.author,
            bot = mark.author.endsWith("[bot]"),
            state = "merged",
            createdAt = at,
            mergedAt = at,
            additions = mark.additions,
            deletions = mark.deletions,
            headRef = mark.branch,
            mergeCommit = commit.sha,
            repository = repository,
            local = true,
        )
    }
}
