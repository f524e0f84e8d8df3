/*
 * Immutable record of a review draft: summary, event, counts, an update time, optional posting,
 * model and provider details, and lists of walk steps and requirement verdicts.
 */
package com.altatix.codereview.store

import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.WalkStepResponse

/**
 * Every property from strictness onward has a default, so a Draft can be built from the first nine
 * values alone.
 */
data class Draft(
    val summary: String,
    val event: String,
    val pullRequest: Int?,
    val postedUrl: String?,
    val postedAt: Long?,
    val model: String?,
    val cases: Int,
    val threads: Int,
    val updatedAt: Long,
    val strictness: String? = null,
    val personas: List<String> = emptyList(),
    val proposed: Int? = null,
    val dropped: List<String> = emptyList(),
    val omitted: List<String> = emptyList(),
    val walk: List<WalkStepResponse> = emptyList(),
    val provider: String? = null,
    val requirements: List<RequirementVerdictResponse> = emptyList(),
)
