/*
 * Immutable record of one reviewed range, with nullable pull request, posting and model details.
 */
package com.altatix.codereview.store

data class ReviewedRange(
    val range: String,
    val pullRequest: Int?,
    val postedUrl: String?,
    val postedAt: Long?,
    val model: String?,
    val summary: Boolean,
    val comments: Int,
    val posted: Int,
    val updatedAt: Long,
)
