/*
 * Gives the model a tool that looks declarations up by name. It tries exact matches through
 * Reading.symbols first, and only when none match does it take every outline entry in the index
 * whose name contains the text, ignoring case. Up to thirty results are listed with their
 * signature and id, and their start lines are returned as shown locations.
 */
package com.altatix.assistant.agent

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.tool.text
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/** Finds declarations by name in the code index: where each stands, its signature and its id. */
internal class FindSymbolTool(private val index: CodeIndex) : AiTool {

    override val name = "find_symbol"
    override val title = "Looking up a declaration"
    override val description =
        "Finds the declarations (classes, functions, methods…) with a name: their file, lines, " +
        "signature and index id. Names match whole (name, or Owner.name); when none does, those " +
        "whose name contains the text."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("name", "A name, Owner.name, or part of a name.")
            .required("name")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val name = text(args, "name") ?: throw IllegalArgumentException("Give a name.")
        val found = runInterruptible(Dispatchers.IO) {
            Reading.symbols(index, name).ifEmpty {
                // This fallback walks the outline of every indexed path, so its cost grows with
                // the whole index.
                index.paths().flatMap { index.outline(it) }.filter { it.name.contains(name, ignoreCase = true) }
            }
        }
        if (found.isEmpty()) return ToolResult("No declaration in the code index is named like \"$name\".", "Not found")
        val shown = found.take(MAX_FOUND)
        // Signatures are cut to 200 characters. With 45 matches, 30 are listed, the tail says 15
        // more, and the summary still counts all 45.
        val text = shown.joinToString("\n") { "${Reading.describe(it)}: ${it.signature.take(200)}\n    id: ${it.id}" } +
            if (found.size > MAX_FOUND) "\n… and ${found.size - MAX_FOUND} more; give Owner.name to narrow it." else ""
        return ToolResult(
            text = text,
            summary = "${found.size} found",
            outputs = Reading.shown(shown.map { CodeLocation(it.id.substringBefore('#'), it.startLine, it.startLine) }),
        )
    }

    private companion object {
        const val MAX_FOUND = 30
    }
}
