package com.altatix.client.response.github

/** A window of days of a repository's delivery on GitHub: its pull requests, flow, trends, people and features. */
data class GitHubWeekResponse(
    val repository: String,
    /** The window's length in days. */
    val days: Int,
    /** How many windows the flow and trends cover. */
    val weeks: Int,
    /** The first and last day, ISO dates. */
    val start: String,
    val end: String,
    val startMillis: Long,
    val endMillis: Long,
    /** Whether the window reaches up to now. */
    val current: Boolean,
    val fetchedAt: Long,
    /** Whether the history the window needs has been read. */
    val historyReady: Boolean,
    /** Whether GitHub's history was read, not only the local Git's. */
    val fromGithub: Boolean,
    val weeksReady: Int,
    val loading: Boolean,
    val failed: String?,
    val pulls: List<GitHubWeekPull>,
    val flow: List<GitHubWeekTile>,
    val trends: GitHubWeekTrends,
    val people: List<GitHubWeekPerson>,
    val attention: List<GitHubWeekAttention>,
    val features: List<GitHubWeekFeature>,
    /** What the numbers cannot see. */
    val notes: List<String>,
)

/** A pull request of the window; [stage] is `merged`, `closed`, `draft`, `changes`, `approved` or `waiting` since [since]. */
data class GitHubWeekPull(
    val repository: String,
    val number: Int,
    val title: String,
    val url: String,
    val author: String?,
    val stage: String,
    val since: String,
    val openedAt: String?,
    val mergedAt: String?,
    val additions: Int,
    val deletions: Int,
    val featureGroup: String,
    /** The merge commit, when it is in the local Git. */
    val hitDiff: String?,
    /** The reviewers asked and not yet answered. */
    val requested: List<String>,
    /** Hours from opening to the first review. */
    val firstReviewHours: Double?,
    /** Whether it was recovered from the local Git alone. */
    val fromLocal: Boolean,
)

/** One flow measure ([key] `merged`, `opened`, `timeToMerge`, `firstReview` or `open`), one value per window (null when unknown). */
data class GitHubWeekTile(
    val key: String,
    /** `count` or `hours`. */
    val format: String,
    val weeks: List<Double?>,
    /** The direction that is good, `up` or `down`. */
    val direction: String? = null,
)

/** The daily and per-window trends. */
data class GitHubWeekTrends(val days: List<GitHubWeekDay>, val windows: List<GitHubWeekWindow>)

/** One day's counts; null where the history does not cover it. */
data class GitHubWeekDay(
    val date: String,
    val coveredHistory: Boolean,
    val merged: Int? = null,
    val opened: Int? = null,
    val open: Int? = null,
)

/** One window's measures; null where the history does not cover it. */
data class GitHubWeekWindow(
    val start: String,
    val end: String,
    val coveredHistory: Boolean,
    val merged: Int? = null,
    val reviewed: Int? = null,
    val medianHours: Double? = null,
    val p90Hours: Double? = null,
    val medianLines: Int? = null,
    val largeCount: Int? = null,
)

/** A person's window: merged and authored pull requests, reviews given (null when unknown), and medians. */
data class GitHubWeekPerson(
    val login: String,
    val merged: Int,
    val authored: Int,
    val reviews: Int?,
    val medianWaitHours: Double? = null,
    val medianReviewHours: Double? = null,
    val medianLines: Int?,
    /** Reviews waiting on them now. */
    val queue: Int? = null,
)

/** Something that needs attention; [kind] is `waiting`, `stalled`, `large` or `queue`. */
data class GitHubWeekAttention(
    val kind: String,
    val repository: String? = null,
    val number: Int? = null,
    /** The reviewer a queue waits on. */
    val login: String? = null,
    val hours: Double? = null,
    val count: Int? = null,
)

/** A feature the window's pull requests belong to; [status] is `done`, `progress`, `started` or `other`. */
data class GitHubWeekFeature(
    val group: String,
    val label: String,
    val source: String,
    val status: String,
    val merged: Int,
    val open: Int,
    val pulls: List<Int>,
    val authors: List<String>,
)
