package com.altatix.chatagent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A tool the model may call: its wire [name], a [title] for the activity it shows, the
 * [description] and argument [parameters] the model reads, and the [call] itself.
 */
interface AiTool {
    /** The name the model calls it by, such as `read_code`. */
    val name: String

    /** What it is doing, for people: "Reading the static analysis". */
    val title: String

    /** What it does and when to use it, for the model. */
    val description: String

    /** The JSON schema of its arguments. */
    val parameters: JsonObjectSchema

    /** Runs one call with the model's [args], in the session [context]. */
    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}
