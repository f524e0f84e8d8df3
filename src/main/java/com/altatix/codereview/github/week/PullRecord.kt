package com.altatix.codereview.github.week

import java.time.Instant

/**
 * One pull request, remembered: its state, timestamps, size, links and reviews.
 *
 * A *local* record ([local] = true) is a pull that is not on GitHub; it has no [openedAt].
 */
data class PullRecord(
    val number: Int,
    val title: String,
    val url: String,
    val author: String?,
    /** The author is a bot. */
    val bot: Boolean = false,
    /** `OPEN` / `CLOSED` / `MERGED`, as GitHub words it. */
    val state: String,
    val draft: Boolean = false,
    val createdAt: Instant,
    val mergedAt: Instant? = null,
    val closedAt: Instant? = null,
    val additions: Int = 0,
    val deletions: Int = 0,
    val headRef: String = "",
    val labels: List<String> = emptyList(),
    val milestone: String? = null,
    /** Issues the pull declares it closes. */
    val closes: List<ClosedIssue> = emptyList(),
    /** Reviewers requested on the pull. */
    val requested: List<String> = emptyList(),
    val reviews: List<PullReview> = emptyList(),
    /** The committer date of the last commit on the branch — the diff's last change. */
    val lastCommitAt: Instant? = null,
    /** SHA of the commit the merge created on the base branch; null when there is none. */
    val mergeCommit: String? = null,
    /** `owner/name` of the repository the pull lives in — empty by default. Part of the
     *  record's [key] so two repositories' numbers never collide. */
    val repository: String = "",
    /** The record is local (see [PullRecord]) — no GitHub state exists for it. */
    val local: Boolean = false,
) {
    /** Lines the pull moved (additions plus deletions). */
    val lines: Int get() = additions + deletions

    /**
     * Storage identity: [repository]-qualified, so two repositories' pull #7 never share it.
     */
    val key: String get() = "$repository#$number"

    /** When the pull was opened on GitHub; null for a local record. */
    val openedAt: Instant? get() = if (local) null else createdAt

    /** The earliest review by someone other than the pull's author (reviews without an
     *  author don't count); null if there is none. */
    val firstReview: PullReview? get() =
        reviews.filter { it.author != null && it.author != author }.minByOrNull { it.at }

    /** Whether the pull was open at [at]: created before it, and neither merged nor closed
     *  before it. */
    fun openAt(at: Instant) =
        createdAt < at && (mergedAt == null || mergedAt >= at) && (closedAt == null || closedAt >= at)
}
