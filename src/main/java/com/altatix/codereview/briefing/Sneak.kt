package com.altatix.codereview.briefing

import com.altatix.client.response.BriefingChange
import com.altatix.client.response.BriefingFile
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.SneakCase
import com.altatix.client.response.SneakChapter
import com.altatix.client.response.SneakChecks
import com.altatix.client.response.SneakResponse
import com.altatix.client.response.SneakStory
import com.altatix.client.response.SneakSymbol
import com.altatix.client.response.SneakTest
import com.altatix.client.response.SneakTesting

/**
 * Builds the Overview ("sneak peek"): one story for each way into the change, a case nothing else
 * in the change calls, told as a tree of chapters down the calls it makes; what to try and which
 * changed tests check each story; and which chapters no changed test covers.
 */
internal object Sneak {

    /** Finding kinds that mark a branch a person can reach by hand: the cases to try. */
    private val TRY = setOf("exit", "failure", "guard", "condition")

    /** The lines a path's edits remove from the base and add to the head. */
    class Lines(val removed: List<String>, val added: List<String>)

    /** The overview of [input]'s change; a story's steps are those written under its [key]. */
    suspend fun of(input: SneakInput): SneakResponse {
        // A case whose area is only glanced at and skipped (docs, generated) tells no story.
        val kept = input.ordered.filter { cc ->
            val area = area(cc, input)
            area.lane || !area.glanceChapter(cc.summary.title).skipped
        }
        val callees = callees(kept, input.calls)

        // Each case is told once, in the first story that reaches it; a case only reachable
        // through a cycle starts a story of its own.
        val placed = HashSet<ChangedCase>()
        val trees = mutableListOf<List<Pair<ChangedCase, Int>>>()
        fun walk(cc: ChangedCase, depth: Int, into: MutableList<Pair<ChangedCase, Int>>) {
            into += cc to depth
            for (next in callees[cc].orEmpty()) if (placed.add(next)) walk(next, depth + 1, into)
        }
        val called = callees.values.flatten().toSet()
        for (root in kept.filter { it !in called } + kept) {
            if (placed.add(root)) trees += mutableListOf<Pair<ChangedCase, Int>>().also { walk(root, 0, it) }
        }

        var number = 0
        val untested = mutableListOf<Int>()
        val stories = trees.mapIndexed { i, tree ->
            val chapters = tree.map { (cc, depth) -> chapter(cc, ++number, depth, input) }
            untested += chapters.filter { it.tests.isEmpty() }.map { it.number }
            val cases = tree.flatMap { cases(it.first, input) }
            val story = SneakStory(
                letters(i),
                chapters.first().title,
                chapters,
                SneakChecks(cases, merged(chapters.flatMap { it.tests }), emptyList()),
            )
            // The steps written for this story, found again by its key.
            story.copy(checks = story.checks.copy(doing = input.steps[key(story)].orEmpty()))
        }
        val tests = input.files.map { it.path }.filter { input.kind(it) == FileKind.TEST }
        return SneakResponse(
            base = input.base,
            head = input.head,
            casesReady = input.casesReady,
            stories = stories,
            testing = SneakTesting(input.commands(tests), untested, checked = null, checks = emptyList()),
            talk = null,
            rehearsal = emptyList(),
            diagrams = input.diagrams,
            captionModel = input.captionModel,
            stepsModel = input.stepsModel,
            stepsDropped = input.stepsDropped,
        )
    }

    /**
     * The story's key for its written steps: its start's title and files, so the steps find the
     * same story again when the overview is rebuilt, wherever it lands in the list.
     */
    fun key(story: SneakStory): String {
        val start = story.chapters.firstOrNull()
        return story.title + "|" + start?.files.orEmpty().joinToString(",") { it.path }
    }

    /** For each case, the other cases it calls into, matched by symbol id, in the given order. */
    private fun callees(
        cases: List<ChangedCase>,
        calls: Map<String, Set<String>>,
    ): Map<ChangedCase, List<ChangedCase>> {
        val owner = cases.flatMap { cc -> cc.functions.mapNotNull { f -> f.symbolId?.let { it to cc } } }.toMap()
        return cases.associateWith { cc ->
            val reached = cc.functions.mapNotNull { it.symbolId }
                .flatMap { calls[it].orEmpty() }
                .mapNotNull { owner[it] }
                .toSet()
            cases.filter { it in reached && it !== cc }
        }
    }

    /** One case as a chapter: its changed functions, its files at a glance, the tests that check it. */
    private suspend fun chapter(cc: ChangedCase, number: Int, depth: Int, input: SneakInput): SneakChapter {
        val id = cc.summary.id
        val changes = input.changes.filter { it.causeId == id }
        val code = changes.filter { it.kind == "code" }
        val byPath = input.files.associateBy { it.path }
        // A file with a changed function is read; any other is glanced at, and left out when skipped.
        val shown = cc.summary.files.mapNotNull { byPath[it] }.filter { f ->
            changes.any { it.file == f.path } ||
                !ChangeArea.of(f.path, input.kind(f.path)).glanceFile(f, false).skipped
        }
        val (testFiles, files) = shown.partition { input.kind(it.path) == FileKind.TEST }
        // A changed test checks this chapter when it is in the same case or calls one of its functions.
        val symbols = code.mapNotNull { it.symbolId }.toSet()
        val checking = input.changes.filter { t ->
            t.kind == "test" && (t.causeId == id || input.calls[t.symbolId].orEmpty().any(symbols::contains))
        }
        val tests = merged(testFiles.map { SneakTest(it.path, emptyList()) } + tests(checking))
        val lines = files.flatMap { f ->
            input.lines(f.path)?.let { l -> l.removed.map { "- $it" } + l.added.map { "+ $it" } }.orEmpty()
        }
        return SneakChapter(
            number,
            depth,
            cc.summary.title,
            area(cc, input).label,
            code.map { SneakSymbol(it.name, it.status, it.file) },
            files.map { BriefingFile(it.path, it.status, it.added, it.removed) },
            tests,
            // The model's caption of the case, once one is written.
            input.captions[id]?.caption,
            null,
            lines,
        )
    }

    /** The area of a case: that of its first changed function's file, else of its first non-test file. */
    private fun area(cc: ChangedCase, input: SneakInput): ChangeArea {
        val path = cc.functions.firstOrNull { input.kind(it.file) != FileKind.TEST }?.file
            ?: cc.summary.files.firstOrNull { input.kind(it) != FileKind.TEST }
            ?: cc.summary.files.firstOrNull().orEmpty()
        return ChangeArea.of(path, input.kind(path))
    }

    /** The branches of a case's changed code that its findings point at, each with where it starts. */
    private fun cases(cc: ChangedCase, input: SneakInput): List<SneakCase> =
        cc.functions.filter { input.kind(it.file) != FileKind.TEST }.flatMap { f ->
            val at = f.head?.let { CodeLocation(f.file, it.startLine, it.endLine, "head") }
                ?: f.base?.let { CodeLocation(f.baseFile ?: f.file, it.startLine, it.endLine, "base") }
            f.found.filter { it.code in TRY }.map { SneakCase(f.name, it.title, at) }
        }

    /** Changed test functions, one entry per file. */
    private fun tests(changes: List<BriefingChange>): List<SneakTest> =
        changes.groupBy { it.file }.map { (path, named) -> SneakTest(path, named.map { it.name }) }

    /** One entry per test file, with the names of all entries for it. */
    private fun merged(tests: List<SneakTest>): List<SneakTest> =
        tests.groupBy { it.path }.map { (path, same) -> SneakTest(path, same.flatMap { it.names }.distinct()) }

    /** A, B, …, Z, AA, AB, … */
    private fun letters(i: Int): String = (if (i >= 26) letters(i / 26 - 1) else "") + ('A' + i % 26)
}
