/*
 * Searches the open folder's files for a query text, line by line and ignoring case, optionally
 * only under one folder or in one file. It returns up to MAX_HITS matching lines with their
 * locations. Files are read lazily on the IO dispatcher, so reading stops once enough lines have
 * matched.
 */
package com.altatix.assistant.agent

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.text
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/** Finds a text in the open folder's files (those git does not ignore), line by line. */
internal class SearchCodeTool(private val workspace: WorkspaceManager) : AiTool {

    override val name = "search_code"
    override val title = "Searching the code"
    override val description =
        "Finds the lines of the open folder's files that contain a text (any case; plain text, not a " +
        "pattern), optionally under one folder or in one file. Answers path:line: the line."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("query", "The text to find.")
            .addStringProperty("path", "A folder or file to search in; leave out for the whole folder.")
            .required("query")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val query = text(args, "query") ?: throw IllegalArgumentException("Give the text to find.")
        // Trimming slashes lets "src/" and "/src" both mean "src"; the later check requires an
        // exact path or a "src/" prefix, so "srcx/a.kt" does not match.
        val under = text(args, "path")?.trim('/')
        val root = workspace.root ?: throw IllegalStateException("No folder is open.")
        val paths = workspace.files().filter { it.skipped == null }.map { it.path }
            .filter { under == null || it == under || it.startsWith("$under/") }
        val found = runInterruptible(Dispatchers.IO) {
            paths.asSequence().flatMap { path ->
                val text = runCatching { Files.readString(root.resolve(path)) }.getOrNull().orEmpty()
                text.lineSequence().withIndex().filter { it.value.contains(query, ignoreCase = true) }
                    .map { (i, line) -> CodeLocation(path, i + 1, i + 1) to "$path:${i + 1}: ${line.trim().take(200)}" }
            }.take(MAX_HITS + 1).toList()
        }
        if (found.isEmpty()) return ToolResult("No line contains \"$query\"${under?.let { " under $it" } ?: ""}.", "No matches")
        val shown = found.take(MAX_HITS)
        // For example, 61 hits shows 60 lines, adds this note, and gives the summary "Over 60
        // matches".
        val more = if (found.size > MAX_HITS) "\n… more lines match; narrow it with path or a longer text." else ""
        return ToolResult(
            text = Reading.cap(shown.joinToString("\n") { it.second } + more),
            summary = if (more.isEmpty()) "${shown.size} matches" else "Over $MAX_HITS matches",
            outputs = Reading.shown(shown.map { it.first }),
        )
    }

    private companion object {
        const val MAX_HITS = 60
    }
}
