package com.altatix.codereview

/**
 * Typed error for predictable failures, carrying a stable [code] next to the
 * [message] and a [status].
 */
class CodeReviewException(
    val code: String,
    override val message: String,
    val status: Int = 400,
) : RuntimeException(message)
