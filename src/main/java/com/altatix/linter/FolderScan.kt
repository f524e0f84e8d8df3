package com.altatix.linter

import java.nio.file.Files
import java.nio.file.Path

/** Runs a rule over the folder's current files, to show what it would flag and whether it can be kept. */
object FolderScan {
    /** Matches shown at most. */
    private const val SAMPLE = 20

    /** More matches than this in the folder and the rule is noise. */
    private const val NOISE = 300

    /** How long the whole scan may take, in milliseconds. */
    private const val BUDGET = 3_000L

    /** Larger files are not read. */
    private const val MAX_BYTES = 1_000_000L

    /** One flagged line. */
    data class Match(val path: String, val line: Int, val text: String)

    /**
     * What the scan saw: a sample of the matches, how many there were in all, how many files held
     * one, and why the rule cannot be kept.
     */
    data class Scan(val matches: List<Match>, val total: Int, val files: Int, val problems: List<String>)

    /** Thrown when the rule runs past the scan's budget. */
    private class TooSlow : RuntimeException()

    /** A text that stops the regex reading it once [until] (a `nanoTime`) has passed. */
    private class Timed(private val text: CharSequence, private val until: Long) : CharSequence {
        override val length get() = text.length
        override fun get(index: Int): Char = if (System.nanoTime() > until) throw TooSlow() else text[index]
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = Timed(text.subSequence(startIndex, endIndex), until)
        override fun toString() = text.toString()
    }

    /** Runs [rule] over those of [files] (relative to [root]) in its scope. */
    fun scan(root: Path, files: List<String>, rule: LintRule): Scan {
        val scoped = files.filter { rule.scope.covers(it) }
        if (scoped.isEmpty()) return Scan(emptyList(), 0, 0, listOf("no file in this folder is in its scope"))
        val until = System.nanoTime() + BUDGET * 1_000_000
        val matches = mutableListOf<Match>()
        var total = 0
        var hit = 0
        val problems = mutableListOf<String>()
        try {
            for (path in scoped) {
                val file = root.resolve(path)
                if (!Files.isRegularFile(file) || Files.size(file) > MAX_BYTES) continue
                val lines = runCatching { Files.readAllLines(file) }.getOrNull() ?: continue
                val found = lines.withIndex().filter { (_, text) -> rule.check.matches(Timed(text, until)) }
                if (found.isNotEmpty()) hit++
                total += found.size
                found.take(SAMPLE - matches.size).forEach { (i, text) -> matches += Match(path, i + 1, text.trim().take(200)) }
            }
        } catch (slow: TooSlow) {
            problems += "its pattern took more than ${BUDGET / 1000}s over the folder's files"
        }
        if (total > NOISE) problems += "it flags $total lines in this folder, too many to read as review comments"
        return Scan(matches, total, hit, problems)
    }
}
