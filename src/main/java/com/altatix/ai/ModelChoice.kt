package com.altatix.ai

/**
 * The model for one phase of work: [model] by name, or the main model when null. [effort] is the
 * reasoning effort that phase asks for; langchain4j has no provider-neutral setting for it and an
 * OpenAI-compatible server refuses it for models that do not reason, so it is not sent.
 */
data class ModelChoice(val model: String?, val effort: String? = null)
