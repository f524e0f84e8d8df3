package com.altatix.codereview.draft.summary

import com.altatix.client.response.WalkChapterResponse
import com.altatix.client.response.WalkStepResponse
import com.altatix.codereview.store.DraftComment

/**
 * Builds the synthesis prompt from the review's evidence records, each section filled with whole
 * records within a fixed budget, and assembles the final rendered review.
 *
 * Records that do not fit are never cut: they are left out whole and counted in the prompt, so the
 * omission stays visible. Leaving a record out still drops whatever nuance only it carried.
 */
object ReviewSummary {
    private const val CHAPTERS_BUDGET = 16000
    private const val FINDINGS_BUDGET = 12000
    private const val GAPS_BUDGET = 6000

    internal val SEVERITIES = listOf("blocker", "concern", "question", "nit")

    /**
     * The synthesis prompt: evidence records in, one generation out. Each section takes whole
     * records while they fit its budget (see [whole]); the rest are reported only by count or title.
     * Partial explanations precede the retained findings, and each chapter's claim travels with its
     * validated file:hunk evidence.
     */
    fun prompt(
        range: String,
        summaries: List<String>,
        walk: List<WalkStepResponse>,
        kept: List<DraftComment>,
        gaps: List<String>,
    ): String {
        val sb = StringBuilder()
        sb.appendLine("Sum up the review of $range from these evidence records.")
        sb.appendLine("Partial explanations (may be incomplete or superseded by the retained findings):")
        summaries.forEachIndexed { i, text -> sb.appendLine("Part ${i + 1}: ${text.trim()}") }
        sb.appendLine("Chapters with validated hunk references (AI interpretations, not observed executions):")
        // groupBy keeps first-appearance order of chapter ids, and every group is non-empty, so
        // first() in chapter() cannot throw. The filter above guarantees the !! there finds a
        // chapter.
        val chapters =
            walk
                .filter { it.chapter != null }
                .groupBy { it.chapter!!.id }
                .values
                .map { steps -> chapter(steps) }
        val (chapterTexts, chapterDrops) = whole(chapters.map { it.second }, CHAPTERS_BUDGET)
        chapterTexts.forEach { sb.append(it) }
        if (chapterDrops > 0) {
            sb.appendLine(
                "$chapterDrops more chapters, by title only: " +
                    chapters.takeLast(chapterDrops).joinToString("; ") { it.first } + ".",
            )
        }
        // Severities missing from SEVERITIES get index -1 and sort before "blocker". sortedBy is
        // stable, so ties keep their input order.
        val orderedFindings = kept.sortedBy { SEVERITIES.indexOf(it.severity) }
        val (findingTexts, findingDrops) =
            whole(
                orderedFindings.map { "${it.severity} ${it.file}:${it.line} [${it.origin}]: ${it.body.trim()}\n" },
                FINDINGS_BUDGET,
            )
        sb.appendLine(
            "Final retained findings (${kept.size} total, most severe first" +
                (if (findingDrops > 0) "; ${findingTexts.size} below" else "") + "):",
        )
        findingTexts.forEach { sb.append(it) }
        if (findingDrops > 0) {
            val counted =
                orderedFindings.takeLast(findingDrops)
                    .groupingBy { it.severity }
                    .eachCount()
                    .entries
                    .joinToString(", ") { (sev, n) -> "$n $sev" }
            sb.appendLine("$findingDrops more not listed: $counted.")
        }
        val (gapTexts, gapDrops) = whole(gaps.map { "- ${it.trim()}\n" }, GAPS_BUDGET)
        sb.appendLine(
            "Coverage gaps (${gaps.size} total" +
                (if (gapDrops > 0) "; ${gapTexts.size} below" else "") + "):",
        )
        gapTexts.forEach { sb.append(it) }
        if (gapDrops > 0) sb.appendLine("$gapDrops more not listed.")
        sb.appendLine("Test execution results: not established by this review.")
        return sb.toString()
    }

    /** Renders one chapter's record; returns its title and the rendered text. */
    private fun chapter(steps: List<WalkStepResponse>): Pair<String, String> {
        val c = steps.first().chapter!!
        val text =
            buildString {
                appendLine("${c.title}: ${c.intent.trim()}")
                c.before?.let { appendLine("Before: ${it.trim()}") }
                c.after?.let { appendLine("After: ${it.trim()}") }
                appendLine(
                    "Evidence: " + steps.groupBy { it.file }.entries.joinToString("; ") { (f, s) ->
                        "$f hunks ${s.map { it.hunk }.distinct().sorted().joinToString(", ")}"
                    },
                )
            }
        return c.title to text
    }

    /**
     * Take whole records in the order given while they fit; everything after the first that does
     * not goes to the omission counter. Never a partial record.
     */
    private fun whole(
        texts: List<String>,
        budget: Int,
    ): Pair<List<String>, Int> {
        // Budgets count String.length, i.e. UTF-16 chars, not tokens or bytes.
        var used = 0
        // takeWhile stops at the first record that does not fit, so a later, shorter record is
        // dropped even if it would fit. With budget 10 and lengths 6, 5, 3, only the 6 is kept and
        // 2 are dropped.
        val kept =
            texts.takeWhile { t ->
                (used + t.length <= budget).also { taken -> if (taken) used += t.length }
            }
        // The dropped records are always a suffix of the input, which is what lets callers recover
        // them with takeLast(count).
        return kept to (texts.size - kept.size)
    }

    /**
     * Assemble the rendered review: the generated overview with its computed sections first, then
     * findings added after the model's review, then the review's limits.
     */
    fun finish(
        narrative: String,
        added: List<DraftComment>,
        omitted: List<String>,
        diagnostics: List<String>,
        diagrams: List<String> = emptyList(),
        testing: String? = null,
        requirements: String? = null,
    ): String {
        val sb = StringBuilder()
        // Computed sections join the narrative in their canonical places, weaving into the
        // model's own structure when one exists.
        val body =
            withTesting(
                withDiagrams(
                    narrative.trim().ifBlank {
                        "No overview was generated. Inspect the retained findings and available diff."
                    },
                    diagrams,
                ),
                testing,
            )
        // Requirements is applied last so its placement sees the Diagrams and Testing headings
        // already woven in.
        sb.append(withRequirements(body, requirements))
        if (added.isNotEmpty()) {
            sb.append("\n\n## Additional static findings\n")
            sb.appendLine("${added.size} finding(s) were added after the model's review; they need human review.")
            // Newlines are flattened so each finding stays a single list item. Only the five most
            // severe are shown.
            added.sortedBy { SEVERITIES.indexOf(it.severity) }.take(5)
                .forEach { sb.appendLine("- ${it.severity}: `${it.file}:${it.line}` — ${it.body.trim().replace('\n', ' ')}") }
            if (added.size > 5) sb.appendLine("See the draft for the remaining ${added.size - 5} findings.")
        }
        if (omitted.isNotEmpty() || diagnostics.isNotEmpty()) {
            sb.append("\n\n## Review limits\n")
            (omitted + diagnostics).distinct().take(12)
                .forEach { sb.appendLine("- ${it.replace('\n', ' ')}") }
            // Counts distinct entries, matching the deduplicated list above, so duplicates do not
            // trigger the overflow note.
            if ((omitted + diagnostics).distinct().size > 12) {
                sb.appendLine("Further limitations are listed in the review overview.")
            }
        }
        return sb.toString().trim()
    }

    /**
     * The demand ledger as its own Requirements section, placed before the first heading outside a
     * code fence, or at the end when there is none.
     */
    fun withRequirements(
        narrative: String,
        requirements: String?,
    ): String {
        if (requirements.isNullOrBlank()) return narrative
        val section =
            "## Requirements\n_Judged by the review against the diff; a run has not shown them yet._\n\n" +
                requirements.trim()
        val lines = narrative.lines()
        var fenced = false
        val first =
            lines.indexOfFirst { line ->
                if (line.trimStart().startsWith("```")) fenced = !fenced
                // The test runs after the toggle, so a fence line is never counted as a heading.
                !fenced && HEADING.matches(line)
            }
        if (first < 0) return narrative.trimEnd() + "\n\n" + section
        val head = lines.take(first).joinToString("\n").trimEnd()
        val rest = lines.drop(first).joinToString("\n")
        // An empty head means the first heading is the narrative's first line, and the section
        // goes first.
        return (if (head.isEmpty()) "" else "$head\n\n") + section + "\n\n" + rest
    }

    /** The diagrams in their canonical place: an existing Diagrams section, or a new one. */
    fun withDiagrams(
        narrative: String,
        diagrams: List<String>,
    ): String =
        if (diagrams.isEmpty()) {
            narrative
        } else {
            into(
                narrative,
                setOf("diagram", "diagrams"),
                "Diagrams",
                AFTER_DIAGRAMS,
                diagrams.joinToString("\n") { "${it.trim()}\n" }.trim(),
            )
        }

    /**
     * The computed test plan in its canonical place: an existing Testing section gains it at its
     * end; otherwise it lands before a rollout or review focus section, or at the end.
     */
    fun withTesting(
        narrative: String,
        testing: String?,
    ): String =
        if (testing.isNullOrBlank()) {
            narrative
        } else {
            into(
                narrative,
                setOf("testing", "tests", "test plan"),
                "Testing",
                AFTER_TESTING,
                "_From the change itself, computed by the app:_\n\n" + testing.trim(),
            )
        }

    /** Weave content under its canonical heading — inline at the end of an existing section, or as a new section before the named neighbours. */
    private fun into(
        narrative: String,
        own: Set<String>,
        heading: String,
        before: List<String>,
        block: String,
    ): String {
        val lines = narrative.lines()
        var fenced = false
        val heads =
            lines.mapIndexedNotNull { i, l ->
                if (l.trimStart().startsWith("```")) fenced = !fenced
                if (fenced) return@mapIndexedNotNull null
                HEADING.find(l)?.let { i to it.groupValues[1].trim().lowercase() }
            }
        val insertAt =
            if (heads.any { it.second in own }) {
                // the section ends at the next heading of its own level or above, not at its subsections
                fun level(i: Int) = lines[i].takeWhile { it == '#' }.length
                heads.first { it.second in own }.let { (at) ->
                    heads.firstOrNull { it.first > at && level(it.first) <= level(at) }?.first ?: lines.size
                }
            } else {
                // When no own section exists, the first listed neighbour that appears wins, in
                // narrative order rather than list order.
                heads.firstOrNull { it.second in before }?.first ?: lines.size
            }
        return listOf(
            lines.take(insertAt).joinToString("\n").trimEnd(),
            if (heads.any { it.second in own }) {
                // An existing section gains the block with no new heading. A new section is always
                // level 2.
                block
            } else {
                "## $heading\n\n$block"
            },
            lines.drop(insertAt).joinToString("\n").trim(),
        ).filter { it.isNotEmpty() }.joinToString("\n\n")
    }

    /** Headings a new Diagrams section is placed before. */
    private val AFTER_DIAGRAMS = listOf("testing", "rollout", "review focus")

    /** Headings a new Testing section is placed before. */
    private val AFTER_TESTING = listOf("rollout", "review focus")

    /**
     * Only level-2 and level-3 headings count; "#" and "####" lines never match. The group
     * captures the title without trailing whitespace.
     */
    private val HEADING = Regex("^#{2,3}\\s+(.+?)\\s*$")
}
