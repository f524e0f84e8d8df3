/*
 * Serves the read_code tool. It takes a path, an optional line range and an optional commit, and
 * loads the text either from git at that commit or from the file on disk under the open folder. It
 * numbers a window of at most MAX_LINES lines and returns that text, capped by Reading.cap,
 * together with a short summary and a location output.
 */
package com.altatix.assistant.agent

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.client.response.CodeLocation
import com.altatix.git.GitReads
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.text
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/** Lines of a file, numbered: from the disk, or from [git] at a commit. */
internal class ReadCodeTool(private val workspace: WorkspaceManager, private val git: GitReads) : AiTool {

    override val name = "read_code"
    override val title = "Reading the code"
    override val description =
        "Reads lines of a file, numbered (h42 is line 42 at the head). Up to $MAX_LINES lines a call: " +
        "give start_line and end_line. Reads the files on disk, or a commit's when ref is given."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("path", "The file, relative to the open folder.")
            .addIntegerProperty("start_line", "The first line to read, from 1; 1 when left out.")
            .addIntegerProperty("end_line", "The last line to read.")
            .addStringProperty("ref", "A commit to read at (the range's head when it is a commit); leave out for the files on disk.")
            .required("path")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val path = text(args, "path")?.trimStart('/') ?: throw IllegalArgumentException("Give the file's path.")
        // A ref equal to GitReads.WORKTREE counts as no ref, so the file is read from disk.
        val ref = text(args, "ref")?.takeIf { it != GitReads.WORKTREE }
        val content = if (ref != null) {
            git.texts(ref, path)[path] ?: throw IllegalArgumentException("$path is not a text file at $ref.")
        } else {
            // Reading.file refuses paths outside the open folder, and any zero byte marks the file
            // as not text.
            runInterruptible(Dispatchers.IO) { Files.readAllBytes(Reading.file(workspace.root, path)) }
                .also { require(0.toByte() !in it) { "$path is not text." } }
                .toString(Charsets.UTF_8)
        }
        // Dropping one trailing newline stops lines() from adding an empty last line. An empty
        // file still yields one empty line, so the coerceIn bounds below never cross.
        val lines = content.removeSuffix("\n").lines()
        val from = (int(args, "start_line") ?: 1).coerceIn(1, lines.size)
        val asked = (int(args, "end_line") ?: (from + MAX_LINES - 1)).coerceIn(from, lines.size)
        // For example, start_line=50 and end_line=400 in a 1000-line file give asked=400 and
        // to=249. The text then ends with a note to resume at start_line=250.
        val to = minOf(asked, from + MAX_LINES - 1)
        // Each line is cut to 400 characters before the whole text is capped.
        val text = (from..to).joinToString("\n", "$path${ref?.let { " at $it" } ?: ""}, lines $from-$to of ${lines.size}:\n") {
            "h$it ${lines[it - 1].take(400)}"
        } + if (to < asked) "\n… (the rest from start_line=${to + 1})" else ""
        return ToolResult(
            text = Reading.cap(text),
            summary = "${path.substringAfterLast('/')} $from-$to",
            outputs = Reading.shown(listOf(CodeLocation(path, from, to, "head"))),
        )
    }

    private companion object {
        const val MAX_LINES = 200
    }
}
