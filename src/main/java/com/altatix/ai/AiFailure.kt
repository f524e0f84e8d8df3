package com.altatix.ai

/**
 * A model call that could not be made or did not answer. [code] says why: `AI_OFF` (no model is
 * set), `AI_PROVIDER_AUTH` (the provider refused the key) or `AI_PROVIDER` (any other provider error).
 * Not a cancellation: a stopped coroutine still ends with its own exception.
 */
class AiFailure(
    val code: String,
    override val message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
