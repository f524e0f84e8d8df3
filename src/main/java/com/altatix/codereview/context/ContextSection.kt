package com.altatix.codereview.context

/** A titled block of reviewer context. */
data class ContextSection(val title: String, val text: String)
