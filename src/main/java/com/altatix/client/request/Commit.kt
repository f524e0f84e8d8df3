package com.altatix.client.request

/**
 * Commit [paths] with [message], and [push] after it if asked. [base] and [head] name the review range whose
 * open concerns block the commit unless [acknowledged]; without both, nothing is checked.
 */
data class CommitRequest(
    val paths: List<String>,
    val message: String,
    val push: Boolean = false,
    val base: String? = null,
    val head: String? = null,
    val acknowledged: Boolean = false,
)

/** Push the branch; [base], [head] and [acknowledged] as in [CommitRequest]. */
data class PushRequest(
    val base: String? = null,
    val head: String? = null,
    val acknowledged: Boolean = false,
)

/** Open a pull request from the pushed branch into [base]. */
data class CreatePullRequestRequest(
    val title: String,
    val body: String = "",
    val base: String,
    val draft: Boolean = false,
)
