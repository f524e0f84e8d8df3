package com.altatix.client.request

import com.altatix.client.response.ReviewRequirement

/**
 * Draft a review of [base]..[head]: of [files] only, or the whole range when empty, at a strictness, with the
 * reviewers ([personas]) and [lenses] asked for, a [focus], and the [requirements] to judge the change against.
 */
data class DraftReviewRequest(
    val base: String,
    val head: String,
    val files: List<String> = emptyList(),
    val strictness: String? = null,
    val personas: List<String> = emptyList(),
    val lenses: List<String> = emptyList(),
    val focus: String? = null,
    val requirements: List<ReviewRequirement> = emptyList(),
    val pullRequest: Int? = null,
)

/** Change a drafted comment's [body] or [status]; a null field is left as it is. */
data class DraftCommentUpdateRequest(
    val base: String,
    val head: String,
    val id: String,
    val body: String? = null,
    val status: String? = null,
)

/** Add a comment of one's own at [file]:[line] (from [startLine] when given) on [side] `head` or `base`. */
data class DraftCommentAddRequest(
    val base: String,
    val head: String,
    val file: String,
    val side: String = "head",
    val line: Int,
    val startLine: Int? = null,
    val body: String,
)

/** Change the draft's [summary], [event] or [pullRequest]; a null field is left as it is. */
data class DraftSummaryRequest(
    val base: String,
    val head: String,
    val summary: String? = null,
    val event: String? = null,
    val pullRequest: Int? = null,
)

/** Post the approved comments to [pullRequest] as a review, with the summary if asked; refused unless [confirm]. */
data class PostReviewRequest(
    val base: String,
    val head: String,
    val pullRequest: Int,
    val event: String = "comment",
    val includeSummary: Boolean = true,
    val confirm: Boolean = false,
)
