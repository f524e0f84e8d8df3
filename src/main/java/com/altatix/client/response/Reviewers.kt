package com.altatix.client.response

/** What a draft can be asked for: the strictness levels, the reviewers (those for the changed files first) and the lenses. */
data class ReviewOptionsResponse(
    val strictness: List<ReviewModeResponse>,
    val reviewers: List<ReviewPersonaResponse>,
    val lenses: List<ReviewLensResponse>,
)

/** A strictness level. */
data class ReviewModeResponse(val id: String, val label: String, val description: String)

/** A reviewer persona, with how many of the changed files it knows ([files]). */
data class ReviewPersonaResponse(val id: String, val name: String, val description: String, val files: Int)

/** A review lens: one angle the review can be focused on. */
data class ReviewLensResponse(val id: String, val label: String, val description: String)
