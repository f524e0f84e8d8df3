package com.altatix.codereview.briefing

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.changes.ChangeManager
import com.altatix.client.response.BriefingStop
import com.altatix.client.response.ChangeBriefingResponse
import com.altatix.client.response.ChangeDiagramResponse
import com.altatix.client.response.DiagramChoice
import com.altatix.client.response.DiagramMarkdownResponse
import com.altatix.client.response.SneakCommand
import com.altatix.client.response.SneakResponse
import com.altatix.client.response.SneakStep
import com.altatix.codemap.PathRules
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.briefing.diagram.InfraChange
import com.altatix.codereview.briefing.diagram.MermaidExport
import com.altatix.codereview.briefing.diagram.SchemaChange
import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.diff.ReviewRanges
import com.altatix.codereview.draft.input.DraftBatches
import com.altatix.git.GitReads
import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.toolchain.RunToolchains
import com.altatix.workspace.WorkspaceManager

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Orders a change and builds what the briefing and overview tabs show. The
 * captions and step cards are written by a model, only when one is connected.
 *
 * Quiet cases (docs, lock files) and cases past [MAX_DETAILED] get no
 * function list.
 */
class BriefingService(
    internal val ranges: ReviewRanges,
    private val review: ChangeManager,
    private val workspace: WorkspaceManager,
    private val models: AiModels?,
    private val git: GitReads,
) : ChangeBriefing {

    /** Captions written per opened range. */
    private val written: MutableMap<String, Written> = Collections.synchronizedMap(RecentCaptions())

    /** Step cards written per opened range. */
    private val steps: MutableMap<String, WrittenSteps> = Collections.synchronizedMap(RecentSteps())

    private val toolchains = RunToolchains.default()

    /**
     * Range resolving and file reads block, so they run on the IO dispatcher.
     */
    override suspend fun briefing(base: String, head: String): ChangeBriefingResponse =
        withContext(Dispatchers.IO) { build(ranges.resolve(base, head), base, head) }

    override suspend fun sneak(base: String, head: String): SneakResponse = withContext(Dispatchers.IO) {
        overview(ranges.resolve(base, head), base, head)
    }

    /**
     * The Overview: the story written for the reviewer.
     */
    internal suspend fun overview(r: ResolvedRange, base: String, head: String): SneakResponse {
        val read = read(r, base, head)
        val captions = written["${r.root}|${r.key}"]

        // Same merge the briefing applies: the captions the model wrote for
        // these stops, shown only when those files are still in the change.
        val stops = captioned(read.order.stops, captions)
            .filter { it.caseId != null && it.caption != null }
            .associateBy { it.caseId!! }

        // Filled at most once, the first time the diffs are asked for.
        val diffsRead = AtomicReference<Map<String, FileDiff>?>()
        // The test commands are built here, where the project is known.
        val project = ProjectFiles(Path.of(r.root), emptyList())
        // A toolchain id with no label is shown by its raw id.
        val labels = toolchains.toolchains.associate { it.id to it.label }
        val stepCards = steps["${r.root}|${r.key}"]
        return Sneak.of(
            SneakInput(
                base,
                head,
                r.review.casesReady,
                r.review.changedFiles,
                read.cases,
                read.order.ordered,
                read.parts.groups.flatMap { it.changes },
                read.calls,
                stops,
                captions?.model,
                OverviewLines(this, base, head, r, diffsRead, read),
                // The visual explanations, built from the change alone.
                diagrams(r, read.order),
                stepCards?.steps ?: emptyMap(),
                stepCards?.model,
                stepCards?.dropped ?: emptyList(),
                { unit ->
                    if (unit.isEmpty()) emptyList()
                    else toolchains.tests(project, unit)
                        .map { SneakCommand(labels[it.toolchain] ?: it.toolchain, it.line) }
                },
            ),
        )
    }

    /** The diffs of the files the ordered cases touch, read at most once per overview. */
    internal suspend fun overviewDiffs(
        diffsRead: AtomicReference<Map<String, FileDiff>?>,
        base: String,
        head: String,
        r: ResolvedRange,
        read: Read,
    ): Map<String, FileDiff> {
        // A stored map is returned as is. Otherwise only the files the ordered cases touch are
        // read, and the result is kept for later calls in the same overview. The check and the set
        // are separate steps, so two calls at once can both read.
        diffsRead.get()?.let { return it }
        val own = read.order.ordered.flatMap { it.summary.files }.toSet()
        // The own set limits the diff to the ordered cases' files, not every changed file in the
        // range.
        return ranges.diffs(base, head, r.review, own).also { diffsRead.set(it) }
    }

    /** The step cards are AI writing, so it runs only when something is connected. */
    override suspend fun overviewSteps(base: String, head: String): SneakResponse =
        withContext(Dispatchers.IO) {
            // Checked before the range is resolved, so with AI off no git or workspace reads run.
            val ai = models?.takeIf { it.settings.available }
                ?: throw AiFailure(
                    "AI_OFF",
                    "AI is off. Choose a model provider in the app's AI settings.",
                )
            val r = ranges.resolve(base, head)
            val story = overview(r, base, head)
            // Nothing to write steps over: say so instead of calling the model.
            if (story.stories.isEmpty()) {
                throw CodeReviewException(
                    "OVERVIEW_NOTHING",
                    "No story in this change changes what the code does: there is nothing to check by hand.",
                )
            }
            // Chapter files, the files of chapter symbols, and chapter test paths together decide
            // which diffs are read.
            val own = story.stories.flatMap { s ->
                s.chapters.flatMap { it.files.map { f -> f.path } + it.symbols.map { s -> s.file } + it.tests.map { t -> t.path } }
            }.toSet()
            val files = ranges.diffs(base, head, r.review, own)
                .filterKeys { !DraftBatches.generated(it) }
            // Every remaining story may touch only generated or binary files; this stops before
            // the model call.
            if (files.isEmpty()) {
                throw CodeReviewException(
                    "OVERVIEW_NOTHING",
                    "This range has no text diff to write steps from.",
                )
            }
            val shown = DraftBatches.diff(
                files.values.toList(),
                story.stories.flatMap { s -> s.chapters.flatMap { c -> c.symbols.map { it.file } } }.toSet(),
            )
            // One chat call: a failure here throws before anything is stored,
            // so a failed retry never replaces a good set of steps with nothing.
            val prompt = StepWriter.prompt(
                "${r.review.base.label} → ${if (r.worktree) "the working tree (uncommitted)" else r.review.head.label}",
                story.stories,
                shown,
            )
            // The streaming callback is empty, so only the final message is used. A null text
            // becomes "" and goes to the check like any other reply.
            val text = ai.stream(StepWriter.PURPOSE, ChatRequest.builder().messages(SystemMessage.from(StepWriter.SYSTEM), UserMessage.from(prompt)).build()) {}.aiMessage().text().orEmpty()
            val checked = StepWriter.check(text, story.stories, files, shown)
            // Replaces any earlier steps for this range. This happens only after the model call
            // and the check both returned.
            steps["${r.root}|${r.key}"] = WrittenSteps(ai.settings.model, checked.kept, checked.dropped)
            // Built again so the response carries the steps just stored.
            overview(r, base, head)
        }

    /** The story and how to check it, as markdown for the pull request. */
    suspend fun summaryTesting(base: String, head: String): String? =
        TestingMarkdown.of(sneak(base, head))

    /**
     * The diagrams to draw: the `.tf` files are read only when the change
     * touches one, the `.sql` files only when the change touches one.
     */
    private suspend fun diagrams(r: ResolvedRange, order: ReadingOrder.Result): List<DiagramChoice> {
        // A head without a sha is the working tree. The WORKTREE ref is passed to git.texts in its
        // place.
        val head = r.review.head.sha ?: "WORKTREE"
        // The base must carry a sha; a null sha throws here.
        val base = r.review.base.sha!!
        val tf = if (r.review.changedFiles.any { it.path.endsWith(".tf") }) {
            git.texts(head, ".tf") to git.texts(base, ".tf")
        } else NONE
        val sql = if (r.review.changedFiles.any { it.path.endsWith(".sql", ignoreCase = true) }) {
            git.texts(head, ".sql") to git.texts(base, ".sql")
        } else NONE
        // Built once per side, not once per sql file.
        val nowManager = SchemaChange.manager(sql.first)
        val beforeManager = SchemaChange.manager(sql.second)
        val sqlFiles = r.review.changedFiles.map { it.path }.filter { it.endsWith(".sql", ignoreCase = true) }
        // The head-side root is preferred. The base side is the fallback, so a sql file the change
        // removes still finds its root.
        val roots = buildMap { for (f in sqlFiles) put(f, nowManager.rootFor(f) ?: beforeManager.rootFor(f)) }
        return DiagramChooser.choose(
            r.review.changedFiles,
            order.ordered,
            { path ->
                InfraChange.graph(tf.first).rootFor(path)
                    ?: InfraChange.graph(tf.second).rootFor(path)
            },
            { path -> roots[path] },
        )
    }

    /**
     * The framework behind the stories: per-case function reads, the call
     * graph, the order, and the groups.
     */
    private suspend fun read(r: ResolvedRange, base: String, head: String): Read {
        // Index order is the order of r.review.cases. With MAX_DETAILED at 40, cases at index 40
        // and later get no functions.
        val cases = r.review.cases.mapIndexed { i, summary ->
            // Quiet cases and cases past MAX_DETAILED get no function list.
            if (i >= MAX_DETAILED || summary.kind == "quiet") {
                ChangedCase(summary, emptyList())
            } else {
                ChangedCase(summary, functions(base, head, summary.id))
            }
        }

        // The call graph, over this change's functions only. A function without
        // a symbol id, or one whose edges cannot be read, just drops out of the
        // graph; it never breaks the order.
        val changed = cases.flatMap { it.functions }.mapNotNull { it.symbolId }.toSet()
        // Each changed symbol keeps only its edges to other changed symbols, with self-calls
        // removed. A failed edge read counts as no edges. Symbols left with no edges are dropped
        // from the map.
        val calls = changed.associateWith { symbol ->
            runCatching { workspace.edges(symbol, true) }
                .getOrDefault(emptyList())
                .map { it.to }
                .filter { it in changed && it != symbol }
                .toSet()
        }.filterValues { it.isNotEmpty() }

        val order = ReadingOrder.of(r.review.changedFiles, cases, calls)
        val units = buildUnits(Path.of(r.root))
        val parts = ChangeGroups.of(
            r.review.changedFiles,
            cases,
            order.ordered,
            calls,
            units,
            Path.of(r.root).fileName?.toString().orEmpty(),
        )
        return Read(cases, calls, order, parts)
    }

    private fun captioned(
        stops: List<BriefingStop>,
        captions: Written?,
    ): List<BriefingStop> =
        stops.map { stop ->
            captions?.captions?.get(identity(stop))
                // The file the model explains is a picked file; if that file is
                // no longer in the change the caption describes something else.
                ?.takeIf { caption -> stop.files.any { it.path == caption.at.file } }
                ?.let { stop.copy(caption = it.text, at = it.at) }
                ?: stop
        }

    /** The base lines the edits of this diff remove. */
    internal fun removedLines(d: FileDiff): List<String> =
        d.hunks.flatMap { h ->
            h.edits.flatMap { e ->
                (0 until e.baseLines).mapNotNull { d.base.getOrNull(e.baseStart - 1 + it) }
            }
        }

    /** The head lines the edits of this diff add. */
    internal fun addedLines(d: FileDiff): List<String> =
        d.hunks.flatMap { h ->
            h.edits.flatMap { e ->
                (0 until e.headLines).mapNotNull { d.head.getOrNull(e.headStart - 1 + it) }
            }
        }

    internal suspend fun build(r: ResolvedRange, base: String, head: String): ChangeBriefingResponse {
        val read = read(r, base, head)
        // Deterministic: the tab can draw the diagrams before the AI
        // captions exist.
        val diagrams = diagrams(r, read.order)
        val captions = written["${r.root}|${r.key}"]
        return ChangeBriefingResponse(
            base,
            head,
            // Whether the case list covers the whole change yet.
            r.review.casesReady,
            captioned(read.order.stops, captions),
            read.order.behavior,
            r.review.changedFiles.size,
            read.order.quietFiles,
            diagrams,
            // Captions only exist once a model has been asked for them.
            captions?.model,
            captions?.dropped ?: emptyList(),
            read.parts.headline,
            read.parts.groups,
            read.parts.first,
            read.parts.calls,
        )
    }

    /** What is read of a range: its cases, calls, order and groups. */
    internal class Read(
        val cases: List<ChangedCase>,
        val calls: Map<String, Set<String>>,
        val order: ReadingOrder.Result,
        val parts: ChangeGroups.Result,
    )

    /** What was written for one range, kept in memory per opened change. */
    internal class Written(
        val model: String,
        val captions: Map<String, Caption>,
        val dropped: List<String>,
    )

    /** The step cards written for one opened range, kept in memory. */
    internal class WrittenSteps(
        val model: String,
        val steps: Map<String, List<SneakStep>>,
        val dropped: List<String>,
    )

    /** The changed functions of one case, read through the change manager.
     * A case that cannot be read gives no functions. */
    private suspend fun functions(base: String, head: String, caseId: String): List<ChangedFunction> {
        /**
         * runCatching also catches CancellationException. ensureActive rethrows it when this
         * coroutine was cancelled. A cancellation from elsewhere, with this context still active,
         * reads as an empty case like any other failure.
         */
        val case = runCatching { review.case(base, head, caseId) }
            // A cancelled coroutine stops here instead of reading as an empty case.
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .getOrNull() ?: return emptyList()
        return case.changes.map { fn ->
            ChangedFunction(
                listOf(fn.owner, fn.name).filter { it.isNotEmpty() }.joinToString("."),
                fn.file,
                (fn.head?.startLine ?: fn.base?.startLine),
                fn.symbolId,
                fn.callers,
                fn.findings.map { it.code }.toSet(),
                when {
                    // A function with no base body counts as added even when its head body is also
                    // null.
                    fn.base == null -> "added"
                    fn.head == null -> "removed"
                    else -> "changed"
                },
                // Both versions of the body, for the briefing's inline diff.
                fn.base,
                fn.head,
                fn.baseFile,
                fn.findings.map { it.title },
                fn.findings,
            )
        }
    }

    /** Captions for the listed stops, written in one model call. A failed call
     * throws before anything is stored. */
    override suspend fun briefingCaptions(base: String, head: String): ChangeBriefingResponse =
        withContext(Dispatchers.IO) {
            // Same gate as the step cards: AI off fails before any reads.
            val ai = models?.takeIf { it.settings.available }
                ?: throw AiFailure(
                    "AI_OFF",
                    "AI is off. Choose a model provider in the app's AI settings.",
                )
            val r = ranges.resolve(base, head)
            val briefing = build(r, base, head)
            // No file filter here, unlike the step cards: the whole range's diffs are read.
            val files = ranges.diffs(base, head, r.review)
                .filterKeys { !DraftBatches.generated(it) }
            if (files.isEmpty()) {
                throw CodeReviewException(
                    "BRIEFING_NOTHING",
                    "This range has no text diff to write captions from.",
                )
            }
            // The files behind the behavior stops are the ones the captions
            // may point at.
            val own = briefing.behavior.flatMap { it.files }.toSet()
            // Only the behavior stops' files are passed as the ones to show, while the check sees
            // every non-generated diff.
            val shown = DraftBatches.diff(files.values.toList(), own)
            val prompt = CaptionWriter.prompt(
                "${r.review.base.label} → ${if (r.worktree) "the working tree (uncommitted)" else r.review.head.label}",
                briefing.stops,
                shown,
            )
            val text = ai.stream(
                CaptionWriter.PURPOSE,
                ChatRequest.builder()
                    .messages(SystemMessage.from(CaptionWriter.SYSTEM), UserMessage.from(prompt))
                    .build(),
            ) {}.aiMessage().text().orEmpty()

            val result = CaptionWriter.check(text, briefing.stops, files)
            // getValue throws if a kept id names no stop of this briefing. The check is given
            // these same stops, so its kept ids are expected to come from them.
            val byStop = briefing.stops.associateBy { it.id }
            // The key is root plus range key. overview, build and both writers must build it the
            // same way, or written captions and steps are never found again.
            written["${r.root}|${r.key}"] = Written(
                ai.settings.model,
                // Re-key by content identity so the caption survives an
                // ordering change underneath.
                result.kept.mapKeys { (id, _) ->
                    identity(byStop.getValue(id))
                },
                result.dropped,
            )
            // Built again so the response carries the captions just stored.
            build(r, base, head)
        }

    override suspend fun changeDiagram(base: String, head: String, kind: String, root: String): ChangeDiagramResponse =
        withContext(Dispatchers.IO) {
            val r = ranges.resolve(base, head)
            val headRef = r.review.head.sha ?: "WORKTREE"
            val baseRef = r.review.base.sha!!
            // Leading and trailing slashes are trimmed, so "/infra/" and "infra" name the same
            // folder.
            val folder = root.trim('/')
            when (kind) {
                "infrastructure" -> InfraChange.diagram(folder, git.texts(baseRef, ".tf"), git.texts(headRef, ".tf"))
                "database" -> SchemaChange.diagram(folder, git.texts(baseRef, ".sql"), git.texts(headRef, ".sql"))
                else -> throw CodeReviewException(
                    "DIAGRAM_KIND",
                    "Only infrastructure and database diagrams are compared across a range.",
                )
            }
        }

    override suspend fun diagramMarkdown(base: String, head: String, kind: String, root: String): DiagramMarkdownResponse =
        DiagramMarkdownResponse(MermaidExport.markdown(changeDiagram(base, head, kind, root)))

    /** The compared diagrams of this range, as mermaid, for the summary body.
     * Only the kinds built by comparing two points. */
    suspend fun summaryDiagrams(base: String, head: String): List<String> {
        // Only choices with a root pass the filter, so the later root!! always has a value.
        val available = briefing(base, head).diagrams.filter { it.kind in COMPARED && it.root != null }
        return buildList {
            for (choice in available) {
                // Each call resolves the range again and reads both sides' files again.
                val change = changeDiagram(base, head, choice.kind, choice.root!!)
                // A pair with no difference says nothing; drawing it converts
                // an absence into an empty-looking diagram in the body.
                if (change.nodes.any { it.status != "unchanged" }) {
                    MermaidExport.markdown(change).let { add(it) }
                }
            }
        }
    }

    /** The nearest enclosing directory that holds a build file, per file's
     * directory, memoized per call. Returns "" when none is found below the
     * project root. */
    private fun buildUnits(root: Path): (String) -> String {
        // Keyed by directory, so files in the same folder probe the disk once.
        val memo = HashMap<String, String>()
        fun unitOf(dir: String): String = memo.getOrPut(dir) {
            when {
                // The build-file check runs before the empty check, so a build file at the project
                // root still gives "". For example, a/b/C.kt tries a/b, then a, then "".
                PathRules.BUILD_FILES.any { Files.isRegularFile(root.resolve(dir).resolve(it)) } -> dir
                dir.isEmpty() -> ""
                else -> unitOf(dir.substringBeforeLast('/', ""))
            }
        }
        // substringBeforeLast gives "" for a path without a slash, so a top-level file starts at
        // the root.
        return { origin -> unitOf(origin.substringBeforeLast('/', "")) }
    }

    /** A caption is matched to its stop by its case or its row, never by its
     * list position. */
    private fun identity(stop: BriefingStop): String = stop.caseId ?: "${stop.group}:${stop.title}"

    companion object {
        /** How many ranges each remembered map keeps. */
        internal const val MAX_REMEMBERED = 32

        /** Cases read into function lists; the rest get none. */
        private const val MAX_DETAILED = 40

        /**
         * Both sides empty. Diagrams uses it when the change touches no file of that kind.
         */
        private val NONE: Pair<Map<String, String>, Map<String, String>> = emptyMap<String, String>() to emptyMap()

        /** The diagram kinds that are drawn by comparing two refs at a time. */
        private val COMPARED = setOf("infrastructure", "database")
    }
}
