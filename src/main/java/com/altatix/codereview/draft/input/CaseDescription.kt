/*
 * Wraps one case's describe call as a suspend function, so its text is fetched only when invoked.
 */
package com.altatix.codereview.draft.input

import com.altatix.changes.CaseText
import com.altatix.changes.ChangeManager
import com.altatix.client.response.ReviewCaseSummary

/** Fetches the text of one review case. */
internal class CaseDescription(
    val review: ChangeManager,
    val base: String,
    val head: String,
    val case: ReviewCaseSummary,
) : suspend () -> CaseText? {
    /**
     * Passes the case id to describe, where the whole-change description passes null instead.
     */
    override suspend fun invoke(): CaseText? =
        review.describe(base, head, case.id)
}
