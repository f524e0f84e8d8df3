package com.altatix.codereview.analysis

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import com.altatix.client.response.StaticAnalysisResponse
import com.altatix.client.response.StaticFindingResponse
import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.diff.ReviewRanges
import com.altatix.codereview.draft.input.DraftBatches
import com.altatix.notification.Notifier
import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.AnalysisReport
import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.RuleSettings
import com.altatix.staticanalysis.StaticAnalysis
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Static analysis of a review range, with an optional model triage of the head side
 * findings it leaves open.
 */
class AnalysisService(
    private val ranges: ReviewRanges,
    private val analysis: StaticAnalysis,
    private val models: AiModels? = null,
    internal val workspace: WorkspaceManager? = null,
    private val verdicts: TriageVerdicts = TriageVerdicts(),
    /** Rule settings per repository root. */
    private val rules: (String) -> RuleSettings = { RuleSettings.NONE },
    internal val notifier: Notifier = Notifier.NONE,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : ChangeAnalysis {
    /** Analyses kept per range, so asking again does not run them again. */
    private val reports = KeptAnswers(
        scope,
        MemoryPolicy(maxEntries = MAX_REPORTS, idle = REPORT_IDLE),
        encode = { Json.mapper.writeValueAsBytes(it) },
        decode = { Json.mapper.readValue(it, AnalysisReport::class.java) },
        keep = { it.failed.isEmpty() },
    )

    /** Registers the report cache, kept on disk too when there is one. */
    fun registerCaches(registry: CacheRegistry, disk: DiskCache?) {
        // Without a disk cache the reports live in memory only; with one, the memory cache writes
        // through to it.
        disk?.space(SPACE, VERSION, DiskPolicy(idle = DISK_IDLE))?.let {
            reports.keepOn(it)
            registry.register(it)
        }
        registry.register("$SPACE, in memory", reports)
    }

    override suspend fun analysis(base: String, head: String): StaticAnalysisResponse =
        withContext(Dispatchers.IO, AnalysisJob(this, base, head))

    /**
     * Model triage of the change's open head side findings, in batches of [BATCH],
     * the most serious first.
     */
    override suspend fun triage(base: String, head: String): StaticAnalysisResponse = withContext(Dispatchers.IO) {
        // Before the pass runs: the gesture has to fail fast, not after the analyzers ran
        val models = models?.takeIf { it.settings.available }
            ?: throw AiFailure("AI_OFF", "AI is off. Choose a model provider in the app's AI settings.")
        val ran = run(base, head)
        val root = ran.range.root
        // Every head side finding still open, most serious first
        val pending = ran.report.findings
            .filter { it.side == "head" }
            .filter { finding ->
                val file = ran.files[finding.file] ?: return@filter false
                // Only findings with no kept verdict are asked again. The line must fall inside
                // the head file, because the context slices below index into the head lines.
                verdicts.of(root, file.head, finding) == null && finding.line in 1..file.head.size
            }
            .sortedWith(BySeverity())
        val notes = mutableListOf<String>()
        // Anything past the cap is reported as a note rather than dropped silently. For example,
        // 75 pending gives "15 not judged".
        if (pending.size > MAX_JUDGED) {
            notes += "${pending.size - MAX_JUDGED} not judged: one triage takes the " +
                "$MAX_JUDGED most serious; run it again for the rest"
        }
        // How the prompt names the change
        val change = "${ran.range.review.base.label} → " +
            (if (ran.range.worktree) "the working tree (uncommitted)" else ran.range.review.head.label)
        var lastFailure: AiFailure? = null
        var sorted = 0
        // Sixty findings at most, asked in batches of 15. For example, 47 pending gives batches of
        // 15, 15, 15 and 2.
        pending.take(MAX_JUDGED).chunked(BATCH).forEach { batch ->
            val asked = batch.mapIndexed { index, finding ->
                asked("F${index + 1}", finding, ran.files.getValue(finding.file))
            }
            val user = FindingTriage.prompt(change, asked, { ran.files.getValue(it).head }) {
                ChangedFiles.of(ran.files.getValue(it)).added
            }
            // A failed batch skips only itself; the later batches are still asked.
            val answer = try {
                models.chat(
                    purpose = FindingTriage.PURPOSE,
                    request = ChatRequest.builder()
                        .messages(
                            SystemMessage.from(FindingTriage.SYSTEM),
                            UserMessage.from(user),
                        )
                        .build(),
                ).aiMessage().text().orEmpty()
            } catch (failure: AiFailure) {
                // The batch goes unjudged; the verdicts already kept stand
                lastFailure = failure
                // Each failed batch adds a note, but only the last failure is kept for the throw
                // below.
                notes += "${batch.size} not judged: ${failure.message}"
                return@forEach
            }
            // Verdicts are stamped with the light model when one is set, otherwise the main model.
            val checked = FindingTriage.check(answer, asked, models.settings.lightModel ?: models.settings.model)
            asked.forEach { question ->
                checked.kept[question.id]?.let { verdict ->
                    verdicts.keep(root, ran.files.getValue(question.finding.file).head, question.finding, verdict)
                    // Counts verdicts kept across all batches; only a run with zero kept lets a
                    // failure surface.
                    sorted++
                }
            }
            notes += checked.dropped.map { "left out: $it" }
        }
        // Nothing at all sorted and a call failed: the failure speaks, not an empty sort
        lastFailure?.takeIf { sorted == 0 }?.let { throw it }
        // The response reads the verdicts back, so it shows both the ones kept now and those kept
        // earlier.
        respond(base, head, ran, notes)
    }

    /**
     * The finding as the judge reads it: the smallest enclosing function when one is known,
     * else the lines around it, with the function's callers.
     */
    private suspend fun asked(
        id: String,
        finding: AnalyzerFinding,
        file: FileDiff,
    ): FindingTriage.Asked {
        val around = (finding.line - AROUND..finding.line + AROUND)
            .let { it.first.coerceAtLeast(1)..it.last.coerceAtMost(file.head.size) }
        // The enclosing function around the cited line, when the outline names it. The name
        // must also appear on the head line, or the outline's lines do not match the head
        val outline = runCatching { workspace?.outline(finding.file) }.getOrNull().orEmpty()
        // The innermost function wins when several contain the line. Functions over 90 lines fall
        // back to the plain window.
        val enclosing = outline
            .filter { finding.line in it.startLine..it.endLine }
            .filter { it.endLine - it.startLine <= MAX_FUNCTION }
            .filter { file.head.getOrNull(it.startLine - 1)?.contains(it.name) == true }
            .minByOrNull { it.endLine - it.startLine }
            ?: return FindingTriage.Asked(id, finding, around.first, around.last)
        // Direct callers of that function, named and located: one layer, never the transitive set
        val callers = runCatching { workspace?.edges(enclosing.id, outgoing = false) }.getOrNull().orEmpty()
            .mapNotNull { edge ->
                val caller = workspace?.node(edge.from) ?: return@mapNotNull null
                // Empty parts are left out, so a caller with no owner reads "label (File.kt:42)"
                // rather than ".label".
                listOf(caller.owner, caller.label).filter { it.isNotEmpty() }.joinToString(".") +
                    " (${caller.file.substringAfterLast('/')}:${edge.line})"
            }
            .distinct()
        // The same rule applies here: no leading dot when the function has no owner.
        val name = listOf(enclosing.owner, enclosing.name).filter { it.isNotEmpty() }.joinToString(".")
        return FindingTriage.Asked(
            id = id,
            finding = finding,
            from = enclosing.startLine,
            to = enclosing.endLine.coerceAtMost(file.head.size),
            within = "$name (lines h${enclosing.startLine} to h${enclosing.endLine})",
            callers = callers.take(MAX_CALLERS),
            moreCallers = (callers.size - MAX_CALLERS).coerceAtLeast(0),
        )
    }

    /** Resolve, fetch and analyze the range. */
    internal suspend fun run(base: String, head: String): Ran {
        val range = ranges.resolve(base, head)
        // Generated files carry no authored change
        val files = ranges.diffs(base, head, range.review).filterValues { !DraftBatches.generated(it.path) }
        // Rules are looked up by repository root, so every range in one root shares them.
        val settings = rules(range.root)
        val input = AnalysisInput(
            files = files.values.map { ChangedFiles.of(it) },
            root = Path.of(range.root),
            rules = settings,
            headSha = range.review.head.sha ?: "WORKTREE",
            repository = range.review.repository,
        )
        // The pass is wrapped so the same call serves both the cached path and the uncached one.
        val compute = suspend { analysis.run(input) }
        // Keyed to both range ends and everything the pass reads
        val report = range.review.base.sha?.let { baseSha ->
            reports.get(
                range.root,
                "$base..$head",
                fingerprint(baseSha, range.review.head.sha ?: content(files), range.review.repository, settings, input),
            ) { compute() }
        } ?: compute()
        return Ran(range, files, report)
    }

    /** Content of the changed files, for a head with no commit. */
    private fun content(files: Map<String, FileDiff>): String =
        KeptAnswers.fingerprint(
            *files.toSortedMap().values.flatMap { listOf(it.path, it.status, it.base.joinToString("\n"), it.head.joinToString("\n")) }
                .toTypedArray(),
        )

    // The rule lists are sorted so that setting order does not change the key. Each analyzer's
    // stamp is included, so a change in an analyzer gives a new key.
    private fun fingerprint(
        from: String,
        to: String,
        repository: String,
        settings: RuleSettings,
        input: AnalysisInput,
    ): String =
        KeptAnswers.fingerprint(
            from,
            to,
            repository,
            settings.off.sorted().joinToString(","),
            settings.severity.toSortedMap().toString(),
            settings.custom.toString(),
            analysis.analyzers.joinToString(",") { "${it.id}:${it.stamp(input)}" },
        )

    internal class Ran(
        val range: ResolvedRange,
        val files: Map<String, FileDiff>,
        val report: AnalysisReport,
    )

    internal fun respond(
        base: String,
        head: String,
        ran: Ran,
        notes: List<String> = emptyList(),
    ): StaticAnalysisResponse {
        val report = ran.report
        // Findings in files that are not in the diff map get no verdict.
        val shown = report.findings.map { finding ->
            val file = ran.files[finding.file]
            finding to (file?.let { verdicts.of(ran.range.root, it.head, finding) })
        }
        return StaticAnalysisResponse(
            base = base,
            head = head,
            findings = shown.map { (finding, verdict) ->
                StaticFindingResponse(
                    analyzer = finding.analyzer,
                    rule = finding.rule,
                    title = finding.title,
                    file = finding.file,
                    side = finding.side,
                    line = finding.line,
                    message = finding.message,
                    severity = finding.severity,
                    verdict = verdict?.verdict,
                    why = verdict?.why,
                    fixLine = verdict?.line,
                )
            },
            ran = report.ran,
            failed = report.failed,
            files = ran.files.size,
            millis = report.millis,
            notes = report.notes,
            muted = report.muted,
            model = shown.firstNotNullOfOrNull { it.second?.model },
            triaged = notes,
        )
    }

    companion object {
        private const val VERSION = 1 // reports made the same way
        private const val SPACE = "Code Review · static analysis"
        private const val MAX_REPORTS = 50L
        /** How long an unused report stays in memory. */
        private val REPORT_IDLE: Duration = Duration.ofHours(24)
        private val DISK_IDLE: Duration = Duration.ofDays(14)

        /** How the judge's rank words order worst first for the sort. */
        internal val RANK = listOf("blocker", "concern", "question", "nit")

        /**
         * MAX_JUDGED is a multiple of BATCH, so a full triage is exactly four full batches.
         */
        private const val BATCH = 15
        private const val MAX_JUDGED = 60

        /** Context lines either side of a finding's line. */
        private const val AROUND = 15

        /** A longer enclosing function is not used; the lines around the finding are shown instead. */
        private const val MAX_FUNCTION = 90

        /** Callers named per finding; the rest are only counted. */
        private const val MAX_CALLERS = 4
    }
}
