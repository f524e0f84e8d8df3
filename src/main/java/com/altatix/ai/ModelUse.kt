package com.altatix.ai

/** One answered model call: what it was for, the model that answered, its time and its tokens. */
data class ModelUse(
    val purpose: String,
    val model: String,
    val millis: Long,
    val inputTokens: Long,
    val outputTokens: Long,
)
