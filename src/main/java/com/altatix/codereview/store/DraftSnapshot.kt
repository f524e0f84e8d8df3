package com.altatix.codereview.store

/**
 * A draft header together with its comments, as kept in the draft history.
 */
data class DraftSnapshot(
    val draft: Draft? = null, // the draft header; null when only comments were captured
    val comments: List<DraftComment> = emptyList(),
)
