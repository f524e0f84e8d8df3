/*
 * Builds the markdown testing section from an overview response by pooling chapters, tests and
 * cases across all of its stories. The tests block is always written, and the commands block is
 * nested inside it. The untested-behavior and cases blocks each start with a blank line and are
 * skipped when empty. Trimming the result drops the final newline.
 */
package com.altatix.codereview.briefing

import com.altatix.client.response.SneakResponse
import com.altatix.client.response.SneakSymbol

/**
 * Renders a change's testing story as markdown: which test files the change touched, which
 * behaviors no test covers, and what a reviewer should try.
 */
object TestingMarkdown {
    /**
     * Caps the listed cases: with 11 cases, 8 are shown and a closing line reports 3 more.
     */
    private const val MAX_CASES = 8

    /** The testing section as markdown, or null when the overview has no stories. */
    fun of(overview: SneakResponse): String? {
        if (overview.stories.isEmpty()) return null

        // Indexes chapters by number so untested chapter numbers can be looked up; on duplicate
        // numbers, associateBy keeps the last chapter.
        val chapters = overview.stories.flatMap { it.chapters }.associateBy { it.number }
        val tests = overview.stories.flatMap { it.checks.tests }
        val cases = overview.stories.flatMap { it.checks.cases }

        return buildString {
            if (tests.isEmpty()) {
                appendLine("**Tests that changed:** none.")
            } else {
                // Each path is listed once, in first-seen order, even when several test entries
                // share it.
                val files = tests.map { it.path }.distinct()
                appendLine("**Tests that changed:** ${count(files.size, "file")}, not run by this review.")
                for (path in files) {
                    // Names from every entry for this path are merged and deduplicated, and only
                    // six are shown, so ten names print six plus "and 4 more".
                    val names = tests.filter { it.path == path }.flatMap { it.names }.distinct()
                    val listing = if (names.isEmpty()) {
                        ""
                    } else {
                        ": ${names.take(6).joinToString(transform = ::shortName)}" +
                            if (names.size > 6) " and ${names.size - 6} more" else ""
                    }
                    appendLine("- `$path`$listing")
                }
                // Shell commands print only when some test changed, because this sits inside the
                // non-empty branch.
                overview.testing.commands.takeIf { it.isNotEmpty() }?.let { commands ->
                    appendLine()
                    appendLine("```sh")
                    commands.forEach { appendLine(it.line) }
                    appendLine("```")
                }
            }

            // Untested chapter numbers with no matching chapter are dropped, and if none match,
            // the whole block is omitted.
            overview.testing.untested.mapNotNull { chapters[it] }.takeIf { it.isNotEmpty() }?.let { missed ->
                appendLine()
                appendLine("**Behavior no test covers:**")
                for (chapter in missed) {
                    // At most three symbols are named, and with no symbols the prefix and postfix
                    // stay empty, so no bare parentheses appear.
                    val named = chapter.symbols.take(3).joinToString(
                        prefix = if (chapter.symbols.isEmpty()) "" else " (",
                        postfix = if (chapter.symbols.isEmpty()) "" else ")",
                        transform = ::symbolName,
                    )
                    appendLine("- ${chapter.title}$named")
                }
            }

            cases.takeIf { it.isNotEmpty() }?.let { all ->
                appendLine()
                appendLine("**Cases to try:**")
                for (case in all.take(MAX_CASES)) {
                    // The location suffix is empty when the case has no position.
                    val at = case.at?.let { " (`${it.file}:${it.startLine}`)" }.orEmpty()
                    appendLine("- `${case.function}`: ${case.title}$at")
                }
                if (all.size > MAX_CASES) {
                    appendLine("- and ${all.size - MAX_CASES} more in the app's Overview.")
                }
            }
        }.trim()
    }

    /**
     * Adds an s unless n is 1, so 0 gives "0 files".
     */
    private fun count(n: Int, noun: String) = "$n $noun" + if (n == 1) "" else "s"

    /** The last dotted segment of a test name, in backticks. */
    private fun shortName(name: String) = "`" + name.substringAfterLast('.') + "`"

    private fun symbolName(symbol: SneakSymbol) = "`${symbol.name}`"
}
