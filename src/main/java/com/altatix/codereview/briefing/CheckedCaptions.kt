package com.altatix.codereview.briefing

/** The captions kept after checking, and the names of those dropped. */
class CheckedCaptions(
    val kept: Map<String, Caption>,
    val dropped: List<String>,
)
