package com.altatix.codereview.diff

import com.altatix.client.response.LineEditResponse

/** One contiguous change, with the unchanged lines around it so the agent can see what it's in. */
data class Hunk(
    val baseFrom: Int,
    val baseTo: Int,
    val headFrom: Int,
    val headTo: Int,
    val edits: List<LineEditResponse>,
)
