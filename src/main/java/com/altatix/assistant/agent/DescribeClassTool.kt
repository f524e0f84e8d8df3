/*
 * Gives the model a tool that describes up to two types matching a name from the code index: the
 * comment lines above each header, the header itself, the members the outline assigns to it, and
 * the files that reference it. The call resolves the name through Reading.symbols, drops callable
 * symbols and reads the files on the IO dispatcher. Every line it shows is collected as a
 * CodeLocation and handed back through Reading.shown.
 */
package com.altatix.assistant.agent

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.SymbolResponse
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.tool.text
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/** What a type is for: its doc comment and header, its members, and where it is constructed or called. */
internal class DescribeClassTool(private val index: CodeIndex) : AiTool {

    override val name = "describe_class"
    override val title = "Reading what a class is for"
    override val description =
        "Describes a class (or interface, object, struct…): its doc comment and header, its members " +
        "with their signatures, and the files that construct or call it."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("symbol", "The type: a name, Owner.name, or an id from find_symbol.")
            .required("symbol")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val symbol = text(args, "symbol") ?: throw IllegalArgumentException("Give the type's name.")
        return runInterruptible(Dispatchers.IO) {
            // Only non-callable symbols count as types here, so a function with the asked name is
            // never described.
            val types = Reading.symbols(index, symbol).filter { !it.callable }
            if (types.isEmpty()) return@runInterruptible ToolResult("No type in the code index is named $symbol.", "Not found")
            val shown = mutableListOf<CodeLocation>()
            // describe adds to shown as it goes, so shown must exist before the join. Only the
            // first MAX_TYPES matches are described and named in the summary.
            val text = types.take(MAX_TYPES).joinToString("\n\n") { describe(it, shown) }
            ToolResult(
                text = Reading.cap(text),
                summary = types.take(MAX_TYPES).joinToString { "${it.kind} ${it.name}" },
                outputs = Reading.shown(shown),
            )
        }
    }

    private fun describe(type: SymbolResponse, shown: MutableList<CodeLocation>): String {
        // The file path is the part of the symbol id before '#'.
        val path = type.id.substringBefore('#')
        val lines = index.file(path).toString(Charsets.UTF_8).lines()
        // The comment and annotations right above the header.
        var top = type.startLine
        while (top > 1 && top > type.startLine - MAX_DOC && DOC.matches(lines[top - 2])) top--
        shown += CodeLocation(path, top, type.startLine)
        // Members are the outline entries whose owner equals the type's qualified name, and each
        // one's start line is recorded as shown.
        val members = index.outline(path).filter { it.owner == Reading.qualified(type) }
        members.forEach { shown += CodeLocation(path, it.startLine, it.startLine) }
        // A failing references lookup leaves the type with no listed users instead of failing the
        // whole call.
        val sites = runCatching { index.references(type.id).sites }.getOrDefault(emptyList())
        return buildString {
            // Each header line is prefixed with h and its number and cut to 200 characters.
            append(Reading.describe(type))
            (top..type.startLine).forEach { append("\nh$it ${lines[it - 1].take(200)}") }
            append(if (members.isEmpty()) "\nNo members the index reads." else "\nMembers:")
            members.take(MAX_MEMBERS).forEach { append("\n  ${it.startLine}-${it.endLine} ${it.kind} ${it.name}: ${it.signature.take(160)}") }
            // Past MAX_MEMBERS, the reply gives the count left and points the model to
            // outline_file for the rest.
            if (members.size > MAX_MEMBERS) append("\n  … and ${members.size - MAX_MEMBERS} more; outline_file $path")
            // Call sites are grouped by file, so each file appears once with all of its lines.
            val users = sites.groupBy { it.file }
            append(if (users.isEmpty()) "\nNothing in the code index constructs or calls it by name." else "\nConstructed or called in:")
            users.forEach { (file, at) -> append("\n  $file (lines ${at.joinToString { it.line.toString() }})") }
        }
    }

    private companion object {
        const val MAX_TYPES = 2
        const val MAX_DOC = 30
        const val MAX_MEMBERS = 40
        val DOC = Regex("""^\s*(/\*\*|/\*|\*|//|#|@|///).*""")
    }
}
