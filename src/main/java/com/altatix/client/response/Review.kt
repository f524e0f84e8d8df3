package com.altatix.client.response

/** A review range as the change manager reads it: its two ends, the changed files and the change cases. */
data class ReviewResponse(
    val base: ReviewRef,
    val head: ReviewRef,
    val cases: List<ReviewCaseSummary>,
    /** Whether the case list covers the whole change yet. */
    val casesReady: Boolean,
    val changedFiles: List<FileChange>,
    /** The part's folder under the open folder, `""` for the folder itself. */
    val repository: String,
)

/** One end of a review range: its commit (null for the working tree) and the name it was given by. */
data class ReviewRef(val sha: String?, val label: String)

/** One change case: a behavior, an addition, a removal or a quiet change, and the files it touches. */
data class ReviewCaseSummary(
    val id: String,
    /** `behavior`, `added`, `removed` or `quiet`. */
    val kind: String,
    val title: String,
    val files: List<String>,
    val reasons: List<ReviewReason>,
)

/** Why a case was found: a short label and its detail (may be blank). */
data class ReviewReason(val label: String, val detail: String)

/** A changed file of a range, with its added and removed line counts. */
data class FileChange(
    val path: String,
    /** `added`, `modified`, `deleted` or `renamed`. */
    val status: String,
    val added: Int,
    val removed: Int,
    /** The path before a rename. */
    val oldPath: String? = null,
)

/** One file's two texts (null where a side is absent or not text) and the line edits between them. */
data class ReviewDiffResponse(
    val base: String?,
    val head: String?,
    val edits: List<LineEditResponse>,
)

/** One edit: [baseLines] lines from [baseStart] replaced by [headLines] lines from [headStart] (1-based). */
data class LineEditResponse(val baseStart: Int, val baseLines: Int, val headStart: Int, val headLines: Int)

/** A changed function's span on one side, with its declaration line. */
data class ChangeSide(val startLine: Int, val endLine: Int, val signature: String? = null)

/** A finding about a changed function: its kind ([code], e.g. `calls`, `contract`, `failure`) and what it says. */
data class ReviewFinding(val code: String, val title: String)

/** Lines of a file; [side] is `base` or `head`, or null when the location names none. */
data class CodeLocation(val file: String, val startLine: Int, val endLine: Int, val side: String? = null)

/** A symbol of a file's outline, as the code index knows it. */
data class SymbolResponse(
    val id: String,
    val name: String,
    /** The enclosing type or module, `""` at the top level. */
    val owner: String,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
    val signature: String,
    /** The language id of the file. */
    val language: String,
)
