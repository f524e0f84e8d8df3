package com.altatix.codereview.draft.input

import com.altatix.changes.ChangeManager

/** Fetches the change's description text, or null when there is none. */
internal class ChangeDescription(
    val review: ChangeManager,
    val base: String,
    val head: String,
) : suspend () -> String? {
    /**
     * A null description, or one with null text, gives null.
     */
    override suspend fun invoke(): String? =
        review.describe(base, head, null)?.text
}
