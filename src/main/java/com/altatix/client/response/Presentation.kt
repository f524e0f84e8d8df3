package com.altatix.client.response

/** A change as a standalone page: the overview without its AI parts, and each file's diff. */
data class PresentationBundle(
    val schemaVersion: Int,
    val title: String,
    val repoName: String,
    val fromRef: ReviewRef,
    val toRef: ReviewRef,
    /** ISO-8601 instant. */
    val generatedAt: String,
    val sneak: SneakResponse,
    val files: List<PresentationFile>,
    val version: Int,
)

/** A changed file of the page: its diff, or why it was [omitted]. */
data class PresentationFile(
    val path: String,
    val oldPath: String?,
    val status: String,
    val added: Int,
    val removed: Int,
    val diff: ReviewDiffResponse?,
    val omitted: String?,
)
