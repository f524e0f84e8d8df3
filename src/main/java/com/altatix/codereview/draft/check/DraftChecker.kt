package com.altatix.codereview.draft.check

import com.altatix.client.response.CommentEvidence
import com.altatix.client.response.EvidenceStep
import com.altatix.codereview.diff.DiffPaths
import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.draft.write.DraftedEvidence
import com.altatix.codereview.draft.write.DraftedReview
import com.altatix.codereview.store.DraftComment
import java.util.UUID

/**
 * Takes what the model drafted and keeps only comments with text on real lines of changed files that the model was
 * shown, and reports what was dropped.
 */
object DraftChecker {
    val SEVERITIES = setOf("blocker", "concern", "question", "nit")
    val BREAKS = setOf("blocker", "concern")
    val EVENTS = mapOf("comment" to "COMMENT", "approve" to "APPROVE", "request_changes" to "REQUEST_CHANGES")

    private fun number(text: String?): Int? {
        if (text == null) return null
        val s = text.trim()   // accept a bare number, or one prefixed with "h"/"b" in either case
        // Each prefix is stripped once, in this order, so "h12", "B7" and " 12 " give 12, 7 and
        // 12. Anything else that is not an integer gives null.
        return s.removePrefix("h").removePrefix("b").removePrefix("H").removePrefix("B").toIntOrNull()
    }

    fun check(
        drafted: DraftedReview,
        files: Map<String, FileDiff>,                       // keyed by path
        cases: Map<String, String>,                       // case id to label, to verify case: sources
        threads: Map<String, String>,                       // thread id to label, to verify thread: sources
        personas: Set<String> = emptySet(),                 // valid persona ids, to verify a comment's persona
        rules: Map<String, String> = emptyMap(), // id to label, to verify rule: sources
        shown: ShownLines? = null,                          // lines the model was shown; null skips that check
    ): CheckedDraft {
        val noFile = mutableListOf<String>()
        var noLine = 0
        var unseen = 0
        var empty = 0
        val kept = drafted.comments.mapNotNull { c ->
            if (c.body.isBlank()) { empty++; return@mapNotNull null }
            val f = DiffPaths.resolve(c.file, files)
            if (f == null) { noFile += c.file; return@mapNotNull null }
            // A "b"-prefixed line picks the base side even when the side field says otherwise.
            // Anything not marked base is head.
            val side = if (c.side.trim().lowercase() == "base" || c.line.trim().startsWith("b", ignoreCase = true)) "base" else "head"
            val count = if (side == "base") f.base.size else f.head.size
            val line = number(c.line)
            // The range is checked against the chosen side's line count, so one number can be
            // valid on head and invalid on base.
            if (line == null || line !in 1..count) { noLine++; return@mapNotNull null }
            // A real line the model was never shown is not grounded.
            if (shown != null && !shown.has(f.path, side, line)) { unseen++; return@mapNotNull null }
            val startLine = number(c.startLine)?.takeIf { it >= 1 && it < line }

            val source = c.source.trim()
            // A prefixed source counts only when its id is known. Anything else, unknown ids
            // included, becomes "diff" with no label.
            val (src, label) = when {
                source.startsWith("case:") && cases.containsKey(source.removePrefix("case:")) ->
                    source to cases[source.removePrefix("case:")]
                source.startsWith("thread:") && threads.containsKey(source.removePrefix("thread:")) ->
                    source to threads[source.removePrefix("thread:")]
                source.startsWith("rule:") && rules.containsKey(source.removePrefix("rule:")) ->
                    source to rules[source.removePrefix("rule:")]
                else -> "diff" to null
            }

            val evidence = c.evidence?.let { evidence(it, files, shown) }
            // An unknown severity becomes "concern" before the evidence check, so without evidence
            // it ends up as "question".
            val severity = c.severity.trim().lowercase().let { if (it in SEVERITIES) it else "concern" }

            DraftComment(
                id = UUID.randomUUID().toString(),
                file = f.path,                            // the resolved path
                side = side,                              // "head" or "base"
                line = line,
                startLine = startLine,
                body = c.body.trim().take(8000),
                // Evidence must back a severity that can block a review. A blocker with nothing behind it is a hunch
                // dressed as a verdict: down-rank it so a person must actually read what it claims.
                severity = if (severity in BREAKS && evidence == null) "question" else severity,
                origin = src,
                originLabel = label,
                // Every checked comment starts as a draft.
                status = "draft",
                // Never trust the model for a name: take it only if it is a known persona id.
                persona = c.persona?.trim()?.lowercase()?.takeIf { it in personas },
                evidence = evidence,
            )
        }

        // The first of each group is kept. Start line, severity and source are ignored, and bodies
        // compare after trimming and truncation.
        val seen = kept.distinctBy { listOf(it.file, it.side, it.line, it.body) }
        val dropped = buildList {
            // The count includes repeats of a file, but the listed paths are distinct.
            if (noFile.isNotEmpty()) add("${noFile.size} on files that did not change in this range: ${noFile.distinct().joinToString()}")
            if (noLine > 0) add("$noLine on lines the file does not have")
            if (unseen > 0) add("$unseen on lines the model was not shown and did not read")
            if (empty > 0) add("$empty with no text")
            if (kept.size > seen.size) add("${kept.size - seen.size} duplicates")
        }
        // The proposed count includes every drafted comment, dropped ones too.
        return CheckedDraft(kept = seen, proposed = drafted.comments.size, dropped = dropped)
    }

    /**
     * Checks drafted evidence. Trace steps citing lines the model was not shown are dropped one by one (the steps
     * it did ground survive). A blank trigger or proof drops the whole evidence.
     */
    internal fun evidence(
        e: DraftedEvidence,
        files: Map<String, FileDiff>,
        shown: ShownLines?,
    ): CommentEvidence? {
        val trigger = e.trigger.trim()
        val prove = e.prove.trim()
        if (trigger.isEmpty() || prove.isEmpty()) return null
        val trace = e.trace.mapNotNull { step ->
            val line = number(step.line)?.takeIf { it > 0 } ?: return@mapNotNull null
            // An unresolved path is kept as written; only a blank one drops the step.
            val path = DiffPaths.resolve(step.file, files)?.path ?: step.file.trim().ifEmpty { return@mapNotNull null }
            // A step must cite a line shown on either side; with no shown lines to check against, every step is kept.
            if (shown != null && !(shown.has(path, "head", line) || shown.has(path, "base", line))) return@mapNotNull null
            EvidenceStep(path, line, step.note.trim())
        }
        // Expected, actual and the trace may all be empty here.
        return CommentEvidence(
            trigger = trigger,
            expected = e.expected.trim(),
            actual = e.actual.trim(),
            trace = trace,
            prove = prove,
        )
    }

    fun body(summary: String, outside: List<DraftComment>): String = buildString {
        append(summary.trim())
        if (outside.isNotEmpty()) {
            // The separator is added only after a non-empty summary, so the body never starts with
            // blank lines.
            if (isNotEmpty()) append("\n\n")
            appendLine("**Comments on lines outside the diff**")
            outside.forEach {
                val lines = if (it.startLine != null) "${it.startLine}-${it.line}" else "${it.line}"
                // Continuation lines are indented two spaces so they stay inside the Markdown list
                // item.
                append("\n- `${it.file}` ${if (it.side == "base") "(before) " else ""}line $lines: ${it.body.replace("\n", "\n  ")}")
            }
        }
    }
}
