package com.altatix.linter.writer

import com.altatix.ai.ModelJson
import com.altatix.jackson.mapElements
import com.altatix.linter.LintRule
import com.altatix.linter.RuleExamples
import com.altatix.linter.RuleScope
import com.altatix.linter.check.TextCheck
import tools.jackson.databind.JsonNode

/**
 * Asks the model for a text rule from one sentence, and reads its reply. The model call itself is
 * the caller's.
 */
object TextRuleWriter {

    /** The system message of the request. */
    val SYSTEM =
        """
        You write lint rules for a code review tool. A rule is a regular expression (Java syntax) searched in each added line of a change, one line at a time; it knows nothing of the lines around it.
        Turn the person's sentence into one such rule. Keep the pattern as narrow as the sentence allows, so it flags what was meant and little else; it must never match an empty line.
        Choose the file extensions it applies to from those the repository has (none means every file), and whether it is for test files only (true), everything but tests (false) or both (null).
        Give lines it must flag and lines it must leave alone, as they would appear in the code.
        Answer with one JSON object only: {"id":"short-kebab-case-name","title":"a few words","severity":"blocker|concern|question|nit","pattern":"…","message":"one or two sentences telling the author what is wrong and what to do","extensions":[".kt"],"tests":null,"match":["…"],"pass":["…"]}
        """.trimIndent()

    /** The user message: the repository, the sentence, the extensions its files have, and the person's own examples. */
    fun prompt(
        repository: String,
        sentence: String,
        extensions: Map<String, Int>,
        match: List<String>,
        pass: List<String>,
    ): String = buildString {
        appendLine("Repository: $repository")
        appendLine("File extensions (files): " +
            extensions.entries.sortedByDescending { it.value }.take(30).joinToString { "${it.key} (${it.value})" })
        appendLine()
        appendLine("The rule: $sentence")
        if (match.isNotEmpty()) {
            appendLine()
            appendLine("Lines it must flag:")
            match.forEach { appendLine("  $it") }
        }
        if (pass.isNotEmpty()) {
            appendLine()
            appendLine("Lines it must leave alone:")
            pass.forEach { appendLine("  $it") }
        }
    }

    /**
     * The rule in [reply], with the person's [match] and [pass] lines ahead of the model's; null
     * when the reply holds no JSON object, no title or no pattern that compiles. The id may be empty.
     */
    fun read(reply: String, sentence: String, match: List<String>, pass: List<String>): LintRule? {
        val json = ModelJson.read(reply) ?: return null
        fun text(name: String) = json.get(name)?.takeIf { it.isString }?.asString()?.trim().orEmpty()
        fun lines(name: String) = json.get(name)?.mapElements(JsonNode::asString).orEmpty().filter(String::isNotBlank)
        val title = text("title").take(80).ifEmpty { return null }
        val regex = runCatching { Regex(text("pattern").ifEmpty { return null }) }.getOrNull() ?: return null
        return LintRule(
            id = text("id").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40),
            title = title,
            severity = text("severity").lowercase().takeIf { it in LintRule.SEVERITIES } ?: "concern",
            message = text("message").take(400).ifEmpty { title },
            check = TextCheck(regex),
            scope = RuleScope(
                include = globs(lines("extensions")),
                tests = json.get("tests")?.takeIf { it.isBoolean }?.asBoolean(),
            ),
            examples = RuleExamples(
                match = (match.filter(String::isNotBlank) + lines("match")).distinct(),
                pass = (pass.filter(String::isNotBlank) + lines("pass")).distinct(),
            ),
            sentence = sentence.take(600),
        )
    }

    /** Include globs for file extensions, given as `.kt` or `kt`. */
    fun globs(extensions: List<String>): List<String> =
        extensions.map { it.trim().removePrefix(".") }.filter(String::isNotEmpty).distinct().map { "**/*.$it" }

    /** The extensions, as `.kt`, of include globs of the form [globs] makes; other globs give none. */
    fun endings(include: List<String>): List<String> =
        include.filter { it.startsWith("**/*.") }.map { "." + it.removePrefix("**/*.") }
}
