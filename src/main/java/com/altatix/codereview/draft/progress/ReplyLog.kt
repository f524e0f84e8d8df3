/*
 * Turns a model reply, streamed in text chunks, into entries on a DraftLog, each tagged with the
 * optional part number. Chunks go to JsonItems, which passes each keyed JSON item to item and any
 * text before the JSON to a LogStream that logs it as prose. item parses the item by its key and
 * logs at most one entry; unknown keys log nothing. flush only reaches the prose stream, not the
 * item parser.
 */
package com.altatix.codereview.draft.progress

import com.altatix.client.Json
import com.altatix.codereview.draft.write.DraftedChapter
import com.altatix.codereview.draft.write.DraftedComment
import com.altatix.codereview.draft.write.DraftedEvidence
import com.altatix.codereview.draft.write.DraftedStep
import com.altatix.codereview.draft.write.DraftedTraceStep

/**
 * Turns the reply's streamed JSON into progress lines. A blank file is logged as no file at all. Items that
 * fail to parse are skipped.
 */
internal class ReplyLog(private val log: DraftLog, private val part: Int?) {
    // Any text the model writes before its JSON object opens is logged as prose.
    private val words = LogStream { text ->
        // Lines opening a ``` code fence are formatting and are not logged.
        if (!text.trimStart().startsWith("```")) log.add("say", text, part)
    }
    private val items = JsonItems(onItem = ::item, onPreamble = { words.write(it) })

    fun write(text: String) = items.write(text)

    fun flush() = words.flush()

    private fun item(key: String, json: String) {
        // runCatching swallows any parse or mapping exception, so a malformed item drops only its
        // own entry and the stream keeps going.
        runCatching {
            when (key) {
                "summary" -> Json.mapper.readValue(json, String::class.java).trim().takeIf { it.isNotEmpty() }
                    ?.let { log.add("summary", it, part) }
                "comments" -> {
                    val c = Json.mapper.readValue(json, DraftedComment::class.java)
                    // Evidence text is appended to the body; an absent or empty evidence adds
                    // nothing.
                    val evidenceText = c.evidence?.let { evidence(it) }.orEmpty()
                    log.add(
                        "comment",
                        c.body.trim() + evidenceText,
                        part,
                        file = c.file.ifBlank { null },
                        line = number(c.line),
                        tag = c.severity.lowercase(),
                    )
                }
                "walk" -> {
                    val s = Json.mapper.readValue(json, DraftedStep::class.java)
                    // For example, a blank thinking and reason "no null check" on hunk 3 log "Hunk
                    // 3: no null check"; if both are blank, just "Hunk 3".
                    val said = listOf(s.thinking, s.reason).map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
                    log.add(
                        "stop",
                        "Hunk ${s.hunk}" + if (said.isEmpty()) "" else ": $said",
                        part,
                        file = s.file.ifBlank { null },
                        tag = s.verdict.lowercase(),
                    )
                }
                "verdict" -> log.add("verdict", Json.mapper.readValue(json, String::class.java).replace('_', ' '), part)
                "chapters" -> {
                    val c = Json.mapper.readValue(json, DraftedChapter::class.java)
                    // Title "Auth" with a blank purpose gives "Auth"; with purpose "checks tokens"
                    // it gives "Auth: checks tokens".
                    val text = listOf(c.title, c.purpose).filter { it.isNotBlank() }.joinToString(": ")
                    log.add("chapter", text, part)
                }
            }
        }
    }

    private fun evidence(e: DraftedEvidence): String = buildString {
        // The section appears only when trigger or prove is set; evidence holding only expected or
        // actual text adds nothing.
        if (e.trigger.isBlank() && e.prove.isBlank()) return@buildString
        append("\n\n")
        if (e.trigger.isNotBlank()) append("- **Breaks with:** ${e.trigger.trim()}\n")
        if (e.trace.isNotEmpty()) append(
            "- **Fails through:** " + e.trace.joinToString(" → ") { s: DraftedTraceStep ->
                "`${s.file}:${number(s.line) ?: s.line}`" + if (s.note.isBlank()) "" else " ${s.note.trim()}"
            } + "\n",
        )
        if (e.expected.isNotBlank()) append("- **Expected:** ${e.expected.trim()}\n")
        if (e.actual.isNotBlank()) append("- **Actually:** ${e.actual.trim()}\n")
        if (e.prove.isNotBlank()) append("- **Prove it:** ${e.prove.trim()}\n")
    }.trimEnd()

    /**
     * Takes the first run of digits; for example, "near 42" gives 42. It returns null when there
     * are no digits or the number overflows Int.
     */
    private fun number(text: String?): Int? = text?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
}
