/*
 * Gives the model a tool that reports, for up to three declarations matching a name, either who
 * calls each one or what each one calls. call picks the direction from the optional direction
 * argument, then builds one text part and one summary part per declaration and joins them. Caller
 * sites are also collected as CodeLocations for Reading.shown, while callees add none.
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

/**
 * Who calls a declaration, or what it calls, from the code index's call graph (calls found by
 * name in the files on disk): each call site with its line, and a chain of callers.
 */
internal class FindReferencesTool(private val index: CodeIndex) : AiTool {

    override val name = "find_references"
    override val title = "Following the calls"
    override val description =
        "The calls of a declaration (direction=callers: each call site with its line and what is done " +
        "with the result, and a chain of callers) or the calls it makes (direction=callees). Calls " +
        "are found by name, so a \"possible call\" may be of another declaration so named."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("symbol", "The declaration: a name, Owner.name, or an id from find_symbol.")
            .addEnumProperty("direction", listOf("callers", "callees"), "callers (the default) or callees.")
            .required("symbol")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val symbol = text(args, "symbol") ?: throw IllegalArgumentException("Give the declaration.")
        // Any direction other than exactly "callees", including none at all, means callers.
        val callees = text(args, "direction") == "callees"
        return runInterruptible(Dispatchers.IO) {
            val found = Reading.symbols(index, symbol)
            if (found.isEmpty()) return@runInterruptible ToolResult("No declaration in the code index is named $symbol.", "Not found")
            val shown = mutableListOf<CodeLocation>()
            val parts = found.take(MAX_SYMBOLS).map { if (callees) callees(it) else callers(it, shown) }
            // When more than MAX_SYMBOLS declarations match, the extra count is appended with a
            // hint to pass an id, so five matches add "2 more declarations".
            val more = if (found.size > MAX_SYMBOLS) {
                "\n\n${found.size - MAX_SYMBOLS} more declarations are named $symbol; give an id from find_symbol."
            } else {
                ""
            }
            // The summary joins each declaration's short line, for example "4 call sites, No
            // callers".
            ToolResult(
                text = Reading.cap(parts.joinToString("\n\n") { it.first } + more),
                summary = parts.joinToString { it.second },
                outputs = Reading.shown(shown),
            )
        }
    }

    private fun callers(symbol: SymbolResponse, shown: MutableList<CodeLocation>): Pair<String, String> {
        val refs = index.references(symbol.id)
        if (refs.sites.isEmpty()) return "Nothing in the code index calls ${Reading.describe(symbol)}." to "No callers"
        val text = buildString {
            append("Callers of ${Reading.describe(symbol)}:")
            refs.summary.forEach { append("\n$it") }
            // Each site lists notes only for what applies: the use of the result when it is not
            // blank, a loop, a conditional path, and any confidence other than exact, which is
            // flagged as a possible call.
            refs.sites.forEach { site ->
                val how = listOfNotNull(
                    site.result.ifBlank { null },
                    "in a loop".takeIf { site.inLoop },
                    "on some paths".takeIf { site.conditional },
                    "possible call".takeIf { site.confidence != "exact" },
                )
                // The h before the line number marks it as a head line, and the code is trimmed
                // and cut to 200 characters.
                append("\n${site.file}:h${site.line} in ${site.caller}: ${site.code.trim().take(200)}")
                if (how.isNotEmpty()) append(" (${how.joinToString()})")
                shown += CodeLocation(site.file, site.line, site.line)
            }
            // Sites beyond the listed ones appear only as a count, and only the first chain of
            // callers is shown.
            if (refs.moreSites > 0) append("\n… and ${refs.moreSites} more call sites")
            refs.chains.firstOrNull()?.let { chain -> append("\nA chain of callers: ${chain.joinToString(" → ") { it.label }}") }
        }
        // The count adds the listed sites to moreSites, so 10 listed and 5 more report 15 call
        // sites.
        return text to "${refs.sites.size + refs.moreSites} call sites"
    }

    private fun callees(symbol: SymbolResponse): Pair<String, String> {
        // Outgoing edges start at this declaration, and each output line pairs the declaration's
        // own file with the edge's line.
        val edges = index.edges(symbol.id, outgoing = true)
        if (edges.isEmpty()) return "${Reading.describe(symbol)} calls nothing in the code index." to "No callees"
        val file = symbol.id.substringBefore('#')
        val text = edges.joinToString("\n", "What ${Reading.describe(symbol)} calls:\n") { edge ->
            val node = index.node(edge.to)
            // The label is Owner.name when the target node has a non-empty owner and is otherwise
            // its label alone. It falls back to the raw edge target when the index has no node for
            // it.
            val label = listOfNotNull(node?.owner?.ifEmpty { null }, node?.label ?: edge.to).joinToString(".")
            "$file:h${edge.line} calls $label (${node?.file})"
        }
        // Repeated calls to the same target count once, so three edges to two targets report 2
        // callees.
        return text to "${edges.map { it.to }.distinct().size} callees"
    }

    private companion object {
        const val MAX_SYMBOLS = 3
    }
}
