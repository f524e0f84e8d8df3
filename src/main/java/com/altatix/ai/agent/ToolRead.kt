package com.altatix.ai.agent

import com.altatix.chatagent.ToolOutput

/**
 * One tool call the model made while it read: the [tool], its raw JSON [arguments], what the tool
 * [said] of it in one line, and the structured [outputs] it gave.
 */
data class ToolRead(
    val tool: String,
    val arguments: String,
    val said: String?,
    val outputs: List<ToolOutput>,
)
