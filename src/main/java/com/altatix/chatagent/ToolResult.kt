package com.altatix.chatagent

/**
 * What one tool call gave: the [text] the model reads, a one-line [summary] for people, a [note]
 * the model reads after the text, and structured [outputs] (such as the `"locations"` it showed).
 */
data class ToolResult(
    val text: String,
    val summary: String,
    val note: String? = null,
    val outputs: List<ToolOutput> = emptyList(),
)

/** One structured output of a tool call: its [kind] (`"locations"`: a list of code locations) and [value]. */
data class ToolOutput(val kind: String, val value: Any?)
