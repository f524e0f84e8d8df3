/*
 * Answers the find_tests tool call: it reduces the path and the name to bare names, asks finder
 * for the tests of all of them at once off the calling thread, and writes one block a name with
 * the files named after it and the trimmed lines of the files that mention it.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.workspace.TestFinder
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * The tests of a file or a declaration, as [finder] finds them: test files named after it, and
 * the test lines that mention it.
 */
class FindTestsTool(private val finder: TestFinder) : AgentTool {

    override val name = "find_tests"
    override val title = "Looking for tests"
    override val description =
        "The tests of a file or of a class or function: test files named after it, and the lines of " +
        "tests that mention it. Give the changed file, or the class or function name."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("path", "A file, as the diff shows it: its tests are found by its name.")
            .addStringProperty("name", "A class or function name (Owner.name is read as name).")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // The path src/a/Parser.kt gives Parser and the name Owner.run() gives run; both may be
        // given, and the set keeps one when they agree.
        val names = listOfNotNull(
            text(args, "path")?.substringAfterLast('/')?.substringBefore('.'),
            text(args, "name")?.removeSuffix("()")?.substringAfterLast('.'),
        ).filter { it.isNotBlank() }.toSet()
        require(names.isNotEmpty()) { "Give a path or a name." }
        // findAll blocks, so it runs on the IO dispatcher, and runInterruptible interrupts it when
        // the coroutine is cancelled.
        val found = runInterruptible(Dispatchers.IO) { finder.findAll(names, HITS, LINES) }
        val text = names.joinToString("\n\n") { name ->
            val hits = found[name]
            if (hits == null || hits.empty) return@joinToString "No test is named after $name or mentions it."
            buildString {
                append("Tests of $name:")
                hits.named.forEach { append("\n$it (named after it)") }
                hits.mentioning.forEach { mention ->
                    append("\n${mention.file}, which mentions it:")
                    // Each mentioning line is trimmed and cut to its first 160 characters.
                    mention.lines.forEach { append("\n    ${it.trim().take(160)}") }
                }
            }
        }
        // The count sums the named and the mentioning entries of every name.
        val count = found.values.sumOf { it.named.size + it.mentioning.size }
        return ToolResult(text = text, summary = if (count == 0) "No tests found" else "$count test files")
    }

    private companion object {
        const val HITS = 6
        const val LINES = 3
    }
}
