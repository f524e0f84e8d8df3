/*
 * Turns an agent tool call's JSON arguments into short progress text. Each public function parses
 * read.arguments itself and treats unparseable input as empty. where returns the first path-like
 * and line-like values, arguments lists at most five name/value pairs cut to 80 characters, and of
 * maps the tool name to a one-line phrase.
 */
package com.altatix.codereview.draft.progress

import com.altatix.ai.agent.ToolRead
import com.altatix.client.Json
import tools.jackson.databind.JsonNode

object Activity {

    fun where(read: ToolRead): Pair<String?, Int?> {
        val args = runCatching { Json.mapper.readTree(read.arguments) }.getOrNull() ?: return null to null
        val path = firstText(args, "path", "file")
        // Only numeric nodes count, so a line sent as the string "12" is skipped and the next key
        // is tried.
        val line = listOf("line", "start_line", "startLine", "from", "start")
            .firstNotNullOfOrNull { (args[it]?.takeIf { n -> n.isNumber })?.asInt() }
        return path to line
    }

    fun arguments(read: ToolRead): List<String> {
        val args = runCatching { Json.mapper.readTree(read.arguments) }.getOrNull() ?: return emptyList()
        return args.properties().map { (name, value) ->
            val text = if (value.isString) value.asString() else value.toString()
            "$name: $text".take(80)
        }.take(5)
    }

    fun of(read: ToolRead): String {
        val args = runCatching { Json.mapper.readTree(read.arguments) }.getOrNull()
        // Only the last path segment is shown, so "src/a/B.kt" becomes "B.kt".
        val file = firstText(args, "path", "file")?.substringAfterLast('/')
        // A dotted name like "pkg.Cls.run" shows as "run", at most 60 characters.
        val symbol = firstText(args, "symbol", "name", "symbol_id", "query")?.substringAfterLast('.')?.take(60)
        return when (read.tool) {
            "read_code" -> "Reading ${file ?: symbol ?: "the code"}"
            "outline_file" -> "Skimming ${file ?: "a file"}"
            "search_code" -> "Searching for ${symbol ?: "a pattern"}"
            "find_references" -> {
                // Any other direction, or none, reads as asking for callers.
                val callees = args?.get("direction")?.asString() == "callees"
                if (callees) "What does ${symbol ?: "it"} call?" else "Who calls ${symbol ?: "this"}?"
            }
            "find_symbol" -> "Looking up ${symbol ?: "a symbol"}"
            "describe_class" -> "What is ${symbol ?: "this class"} for?"
            "find_tests" -> "Is ${symbol ?: file ?: "this"} tested?"
            "git_history" -> "Why is ${file ?: "this"} like this? Reading its history"
            "static_findings" -> "What did the analyzers flag${file?.let { " in $it" } ?: ""}?"
            "describe_impact" -> "What does ${symbol ?: "this change"} reach?"
            "read_change" -> "Reading both revisions of a case"
            else -> read.tool.replace('_', ' ')
        }
    }

    /**
     * Missing, JSON null and blank values are skipped, so the next name in order is tried.
     */
    private fun firstText(args: JsonNode?, vararg names: String): String? =
        names.firstNotNullOfOrNull { args?.get(it)?.takeIf { n -> !n.isNull }?.asString()?.trim()?.ifBlank { null } }
}
