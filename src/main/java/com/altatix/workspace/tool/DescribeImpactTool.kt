/*
 * Answers the describe_impact tool call: it turns the changed files, or one symbol, into
 * declaration ids through the project map, walks their callers up to HOPS calls out, and splits
 * what it reaches into tests and other code. byFile folds each list into one line a file, nearest
 * first, capped at MAX_FILES files and MAX_LABELS callers a file. The map is asked for afresh on
 * every call, so a map built later is picked up by the same tool.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.workspace.ProjectMapFacts
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * What changed code reaches, from the project map [map] gives (null while there is none): the
 * files whose declarations call into the changed files' declarations (or one symbol), up to
 * three calls away, and the tests among them.
 */
class DescribeImpactTool(private val map: () -> ProjectMapFacts?) : AgentTool {

    override val name = "describe_impact"
    override val title = "Tracing what the change reaches"
    override val description =
        "Who depends on changed code: the files that call into the declarations of the given files " +
        "(or into one symbol), up to three calls away, and the tests that reach them. Give the " +
        "changed files, or a symbol."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addProperty(
                "files",
                JsonArraySchema.builder().items(JsonStringSchema()).description("The changed files, as the diff shows them.").build(),
            )
            .addStringProperty("symbol", "One declaration instead: a name, Owner.name, or an index id.")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // With no map yet the call ends here, before any argument is read, and the note points the
        // agent to another tool.
        val facts = map() ?: return ToolResult(
            text = "There is no project map yet.",
            summary = "No project map",
            note = "use find_references direction=callers on the changed functions instead.",
        )
        val symbol = text(args, "symbol")
        val files = texts(args, "files")
        // A symbol wins when both are given, and the files are then ignored; given neither, the
        // call throws instead of returning a result.
        val (what, starts) = when {
            symbol != null -> symbol to facts.named(symbol)
            // The text shown back is the joined list, e.g. "a.kt, b.kt", and the starts are every
            // declaration id of those files.
            files.isNotEmpty() -> files.joinToString() to files.flatMap(facts::declarations)
            else -> throw IllegalArgumentException("Give the changed files or a symbol.")
        }
        if (starts.isEmpty()) {
            return ToolResult("The code index has no declaration in $what.", "Nothing indexed")
        }
        // callers leaves the starting ids out, so a declaration in the changed files that calls
        // another one of them is not listed.
        val reached = facts.callers(starts, HOPS)
        if (reached.isEmpty()) {
            return ToolResult(
                text = "Nothing in the code index calls into $what (calls are found by name in the indexed files).",
                summary = "No callers",
            )
        }
        val (tests, code) = reached.partition(facts::isTest)
        val text = buildString {
            append("What calls into $what, up to $HOPS calls away (files, the nearest first):")
            append(byFile(code).ifEmpty { "\n(no code outside the tests)" })
            append("\nTests that reach it:")
            append(byFile(tests).ifEmpty { "\n(none found)" })
        }
        // The counts cover every distinct file reached, not only the MAX_FILES shown: with 45 code
        // files the text lists 40 and ends with "… and 5 more files", while the summary says 45.
        val fileCount = code.map { it.node.file }.distinct().size
        val testCount = tests.map { it.node.file }.distinct().size
        return ToolResult(text = text, summary = "Reaches $fileCount files; test files: $testCount")
    }

    /** One line a file: how near its nearest caller is, and its callers. */
    private fun byFile(reached: List<ProjectMapFacts.Reach>): String {
        // Files are ordered by their nearest caller; sortedBy is stable, so files at the same
        // distance keep the order groupBy met them in, which follows the nearest-first order of
        // callers.
        val files = reached.groupBy { it.node.file }.entries.sortedBy { (_, r) -> r.minOf { it.hops } }
        val lines = files.take(MAX_FILES).map { (file, r) ->
            val near = r.minOf { it.hops }
            // A caller shows as owner.label, or as the label alone when the owner is empty, e.g.
            // Parser.run(); repeats are dropped before the cap of MAX_LABELS is applied.
            val labels = r.map { listOf(it.node.owner, it.node.label).filter(String::isNotEmpty).joinToString(".") }.distinct()
            val more = if (labels.size > MAX_LABELS) ", and ${labels.size - MAX_LABELS} more" else ""
            "\n$file ($near ${if (near == 1) "call" else "calls"} away): ${labels.take(MAX_LABELS).joinToString()}$more"
        }
        val rest = if (files.size > MAX_FILES) "\n… and ${files.size - MAX_FILES} more files" else ""
        return lines.joinToString("") + rest
    }

    private companion object {
        const val HOPS = 3
        const val MAX_FILES = 40
        const val MAX_LABELS = 8
    }
}
