/*
 * Gives the model a tool that shows both revisions of the functions that one change case touches,
 * by asking the ChangeManager to describe the case within a base..head range. All three arguments
 * are required. When the case is unknown, the reply lists up to thirty case ids from that range so
 * the model can retry with a real one.
 */
package com.altatix.assistant.agent

import com.altatix.changes.ChangeManager
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.workspace.tool.text
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Both revisions of each function a change case touches, from the change engine [review]. */
internal class ReadChangeTool(private val review: ChangeManager) : AiTool {

    override val name = "read_change"
    override val title = "Reading both revisions of a case"
    override val description =
        "Both revisions of each function a case of the change touches: base and head lines " +
        "interleaved (- base, + head, numbered b42/h42), with what was found about them. Give the " +
        "case_id and the range's base and head."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("case_id", "The case, as the prompt names it.")
            .addStringProperty("base", "The range's base.")
            .addStringProperty("head", "The range's head (WORKTREE for the files on disk).")
            .required("case_id", "base", "head")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val case = text(args, "case_id") ?: throw IllegalArgumentException("Give the case_id.")
        val base = text(args, "base") ?: throw IllegalArgumentException("Give the range's base.")
        val head = text(args, "head") ?: throw IllegalArgumentException("Give the range's head.")
        // A null from describe is treated as the range holding no such case.
        val found = review.describe(base, head, case)
        if (found == null) {
            val ids = review.cases(base, head).cases.map { it.id }
            // With no cases the reply says so; otherwise it names the first MAX_IDS ids.
            val known = if (ids.isEmpty()) "it has none" else "its cases are ${ids.take(MAX_IDS).joinToString()}"
            return ToolResult("No case $case in $base..$head; $known.", "No such case")
        }
        // The summary is the first line of the found text cut to 80 characters, and the found
        // locations become the shown outputs.
        return ToolResult(
            text = Reading.cap(found.text),
            summary = found.text.lineSequence().first().take(80),
            outputs = Reading.shown(found.locations),
        )
    }

    private companion object {
        const val MAX_IDS = 30
    }
}
