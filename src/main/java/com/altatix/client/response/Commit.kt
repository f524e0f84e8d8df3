package com.altatix.client.response

/** A commit message the model wrote for the chosen files. */
data class CommitMessageResponse(val message: String)

/** What a commit or push did, and the repository's state after it. */
data class CommitResultResponse(
    val sha: String?,
    /** The commit message's first line; null for a push alone. */
    val summary: String?,
    val pushed: Boolean,
    val pushedTo: String?,
    /** Why the push after a commit failed; the commit stays. */
    val pushError: String?,
    val status: CommitStatusResponse,
)

/** The working tree and its branch, as the commit panel shows them; only [available] when there is no repository. */
data class CommitStatusResponse(
    val available: Boolean,
    val branch: String? = null,
    val upstream: String? = null,
    val remote: String? = null,
    val remoteUrl: String? = null,
    val ahead: Int = 0,
    val behind: Int = 0,
    val files: List<WorkingFileResponse> = emptyList(),
    val openConcerns: List<OpenConcernResponse> = emptyList(),
    val defaultAuthor: String? = null,
    /** Why a commit can't be made now, if it can't. */
    val commitBlocked: String? = null,
    /** How a push would go, in words. */
    val pushVia: String? = null,
    /** Why a push can't be made now, if it can't. */
    val pushBlocked: String? = null,
)

/** A changed file of the working tree: its status letter and whether the change is staged. */
data class WorkingFileResponse(val path: String, val status: String, val staged: Boolean)

/** Something still open on the range before a commit; [kind] is `case`, `analysis` or `comment`. */
data class OpenConcernResponse(
    val kind: String,
    val detail: String,
    val why: String,
    val caseId: String? = null,
    val file: String? = null,
    val line: Int? = null,
)
