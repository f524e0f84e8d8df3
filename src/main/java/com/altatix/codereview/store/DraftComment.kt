/*
 * Immutable record of one draft comment placed at a file, side and line, with severity, origin, a
 * status string and flags for editing and posting.
 */
package com.altatix.codereview.store

import com.altatix.client.response.CommentEvidence

data class DraftComment(
    val id: String,
    val file: String,
    val side: String,
    val line: Int,
    val startLine: Int?,
    val body: String,
    val severity: String,
    val origin: String,
    val originLabel: String?,
    val status: String,
    val edited: Boolean = false,
    val posted: Boolean = false,
    val persona: String? = null,
    val evidence: CommentEvidence? = null,
) {
    companion object {
        const val DRAFT = "draft"
        const val APPROVED = "approved"
        const val DISMISSED = "dismissed"

        /**
         * Holds the three allowed status values; status is a plain String, so checking against
         * this set catches other values.
         */
        val STATUSES: Set<String> = setOf(DRAFT, APPROVED, DISMISSED)
    }
}
