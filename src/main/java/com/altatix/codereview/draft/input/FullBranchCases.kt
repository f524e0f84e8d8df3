package com.altatix.codereview.draft.input

import com.altatix.changes.ChangeManager
import com.altatix.client.response.ReviewResponse

/** Loads the review cases between base and head. */
internal class FullBranchCases(
    val review: ChangeManager,
    val base: String,
    val head: String,
) : suspend () -> ReviewResponse {
    override suspend fun invoke(): ReviewResponse =
        review.cases(base, head)
}
