/*
 * Gives the model a tool that lists one file's declarations from the workspace outline, indented
 * by nesting, each with its lines, kind, name and signature. When the outline is empty, the tool
 * asks the index whether the path is indexed at all and explains which case applies.
 */
package com.altatix.assistant.agent

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.text
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/** The declarations of one file, in the order they stand, with their lines and signatures. */
internal class OutlineFileTool(private val workspace: WorkspaceManager) : AiTool {

    override val name = "outline_file"
    override val title = "Skimming a file"
    override val description =
        "The outline of a file: its declarations in order, each with its lines, kind, name and " +
        "signature. Cheaper than reading the file; read_code the lines that matter after."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("path", "The file, relative to the open folder.")
            .required("path")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A leading slash is stripped so the path stays relative to the open folder.
        val path = text(args, "path")?.trimStart('/') ?: throw IllegalArgumentException("Give the file's path.")
        val outline = runInterruptible(Dispatchers.IO) { workspace.outline(path) }
        if (outline.isEmpty()) {
            // An indexed file with no declarations and a file the index does not hold get
            // different replies.
            val why = if (workspace.index.isIndexed(path)) "declares nothing the index reads" else
                "is not in the code index (not a file of the open folder, or not in a language it reads)"
            return ToolResult("$path $why.", "No outline")
        }
        val text = outline.joinToString("\n", "$path:\n") {
            // Depth is one more than the number of dots in the owner, and zero when there is no
            // owner. An owner of "Outer.Inner" gives depth 2, so the line is indented by four
            // spaces.
            val depth = if (it.owner.isEmpty()) 0 else it.owner.count { c -> c == '.' } + 1
            "${"  ".repeat(depth)}${it.startLine}-${it.endLine} ${it.kind} ${it.name}: ${it.signature.take(160)}"
        }
        // The summary counts every declaration in the outline, and each one's start line is
        // returned as a shown location.
        return ToolResult(
            text = Reading.cap(text),
            summary = "${outline.size} declarations",
            outputs = Reading.shown(outline.map { CodeLocation(path, it.startLine, it.startLine) }),
        )
    }
}
