package com.altatix.codereview.draft.progress

import com.altatix.ai.ModelUse
import com.altatix.ai.agent.ToolRead
import com.altatix.client.response.WalkStepResponse
import com.altatix.codereview.draft.input.DraftChapter
import com.altatix.codereview.draft.input.DraftInputs
import com.altatix.codereview.draft.input.DraftPart
import com.altatix.codereview.store.DraftComment

/**
 * Turns the draft's progress into live moments: the inputs read, the chapters planned, each read,
 * call, stop and comment of a pass, each chapter done or failed, the summary and the end.
 */
class DraftNarrator(private val live: DraftLive) {

    /** Announces the inputs read and the chapters planned. */
    fun context(
        inputs: DraftInputs,
        skills: List<String>,
        tools: List<String>,
        analyzers: List<String>,
        parts: List<DraftPart>,
    ) {
        // Pipe-joined counts, e.g. 3 files and 5 cases give "3|5". The list below is taken from
        // allCases without the "quiet" kind, so its length can differ from the case count.
        val counts = "${inputs.files.size}|${inputs.cases.size}"
        val changes = inputs.allCases.filter { it.kind != "quiet" }.map{it.title}
        live.add("context", "The change", summary = counts, stats = changes, detail = "change")
        if (inputs.overview != null) live.add("context", "What the author said", summary = inputs.overview, detail = "author")
        if (inputs.threads.isNotEmpty()) live.add("context", "Your threads", stats = inputs.threadTitles.values.toList(), detail = "threads")
        if (inputs.rules.isNotEmpty()) live.add(
            "context",
            "Team rules",
            stats = inputs.rules.map { "${it.title}|${it.text}" },
            detail = "rules",
        )
        if (inputs.personas.isNotEmpty()) live.add(
            "context",
            "Reviewers",
            stats = inputs.personas.map { "${it.name}|${it.focus}" },
            detail = "reviewers",
        )
        // A blank focus counts as none. The Focus moment is added only when there are lenses or a
        // non-blank focus.
        val focus = inputs.focus?.takeIf { it.isNotBlank() }
        if (inputs.lenses.isNotEmpty() || focus != null) {
            live.add("context", "Focus", summary = focus, stats = inputs.lenses.map { lens -> lens.label }, detail = "focus")
        }
        // The tools are only announced together with skills, joined by "|", and they are skipped
        // whenever the skills list is empty.
        if (skills.isNotEmpty()) live.add(
            "context",
            "Skills",
            summary = tools.joinToString("|"),
            stats = skills,
            detail = "skills",
        )
        if (analyzers.isNotEmpty()) live.add("context", "Analyzers", stats = analyzers, detail = "analyzers")
        // Each planned chapter with its files.
        parts.flatMap { it.chapters }.forEach { c ->
          live.add("plan", c.title, chapter = c.id, stats =c.files.map{it.path}) }
    }

    /** Announces the chapters of a part with their files. */
    fun reading(part: DraftPart) {
        for (c in part.chapters){
            live.add("chapter", c.title, chapter = c.id, stats = c.files.map{it.path})
        }
    }

    /**
     * What a model did to read the change, placed under the chapter of the file it read.
     */
    fun read(part: DraftPart, activity: String, read: ToolRead) {
        val (file, line) = Activity.where(read)
        live.add(
            "read",
            activity,
            chapter = part.chapterOf(file).id,
            summary = read.said,
            file = file,
            line = line,
            detail = read.tool,
            stats = Activity.arguments(read),
        )
    }

    /** A model call: its time and token counts, under a chapter if one is given. */
    fun call(use: ModelUse, chapter: String? = null) {
        // The summary is "millis|input|output", e.g. "1200|3400|250".
        live.add("call", use.purpose, chapter = chapter, summary = "${use.millis}|${use.inputTokens}|${use.outputTokens}", detail = use.model)
    }

    /**
     * Tells the walk stop by stop, each followed by the kept comments that fall in its lines, then the
     * comments no stop covered, then each chapter done with its comment count.
     */
    fun written(part: DraftPart, walk: List<WalkStepResponse>, kept: List<DraftComment>) {
        // Tracks comments already told, so one that falls in the ranges of two stops is told only
        // once, under the first stop in walk order.
        val told = HashSet<DraftComment>()

        fun comment(c: DraftComment) =
            live.add("comment", c.severity, chapter = part.chapterOf(c.file).id, summary = c.body,
                file = c.file, line = c.line, detail = c.severity, side = c.side)

        // The line range is inclusive at both ends. A stop whose endLine is below its line takes
        // no comments, so those comments fall through to the leftovers.
        for (st in walk) {
            // Stops without a reason are titled by their hunk instead.
            val reason = st.reason ?: "Hunk ${st.hunk}"
            live.add(
                "stop",
                reason,
                chapter = part.chapterOf(st.file).id,
                summary = st.thinking,
                file = st.file,
                line = st.line,
                endLine = st.endLine,
                side = st.side,
                detail = st.kind,
            )
            // Comments on this stop's file, side and line range, each told once.
            kept.filter { it !in told && it.file == st.file && it.side == st.side && it.line in st.line..st.endLine }
                .forEach {
                    told += it
                    comment(it)
                }
        }
        // Comments no stop covered.
        kept.filter { it !in told }.forEach(::comment)
        // Each chapter closes with the number of kept comments in its files.
        part.chapters.forEach { done(it, kept.count { c -> part.chapterOf(c.file) === it }) }
    }

    /** Marks every chapter of a part as failed, with the reason if there is one. */
    fun failed(part: DraftPart, why: String?) =
        part.chapters.forEach { live.add("failed", it.title, chapter = it.id, summary = why) }

    /** What the analyzers flagged: the counts and each comment's place with its first line. */
    fun flagged(findings: Int, joined: List<DraftComment>) {
        val counts = "$findings|${joined.size}"
        // An empty body gives an empty first line rather than dropping the entry.
        val comments = joined.map { c ->
            val firstLine = c.body.lineSequence().firstOrNull().orEmpty()
            "${c.file}:${c.line}|$firstLine" }
        live.add("context", "What the analyzers flagged", summary = counts, stats = comments, detail = "flagged")
    }

    /** Announces the summary pass. */
    fun summing() = live.add("summary", "Summing up the whole change")

    /**
     * 1 gives "1 comment", and 0 or 2 give "0 comments" or "2 comments".
     */
    fun finished(comments: Int, verdict: String) =
        live.add("finished", "$comments comment${if (comments == 1) "" else "s"}", summary = verdict)

    /**
     * The count passed in from written matches chapters by identity (===). A chapter only counts
     * comments whose chapterOf returns that same instance, and otherwise it reports 0.
     */
    private fun done(chapter: DraftChapter, comments: Int) =
        live.add(
            "done",
            chapter.title,
            chapter = chapter.id,
            summary = "$comments comment${if (comments == 1) "" else "s"}",
        )
}
