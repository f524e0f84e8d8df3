package com.altatix.codereview.draft

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.agent.Author
import com.altatix.assistant.chat.ReviewThreads
import com.altatix.changes.ChangeManager
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.SneakResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.diff.ReviewRanges
import com.altatix.codereview.draft.check.CheckedDraft
import com.altatix.codereview.draft.check.DraftChecker
import com.altatix.codereview.draft.check.ReviewWalker
import com.altatix.codereview.draft.input.DraftInputs
import com.altatix.codereview.draft.input.DraftPart
import com.altatix.codereview.draft.progress.DraftJob
import com.altatix.codereview.draft.write.WrittenPart
import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.rule.ReviewRule
import com.altatix.codereview.store.Draft
import com.altatix.codereview.store.DraftStore
import com.altatix.staticanalysis.RuleSettings
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import java.nio.file.Files
import java.util.Comparator

/**
 * Runs a review draft for a range: gathers its inputs, starts the static analyzers beside the
 * model, writes the parts in parallel, and stores the checked result.
 */
class DraftPipeline(
    private val ranges: ReviewRanges,
    private val review: ChangeManager,
    internal val models: AiModels,
    private val threads: ReviewThreads?,
    private val drafts: DraftStore,
    internal val author: Author,
    internal val settings: DraftSettings,
    private val teamRules: (Collection<String>) -> List<ReviewRule>,
    private val ruleSettings: (String) -> RuleSettings,
    internal val summaryDiagrams: suspend (String, String) -> List<String>,
    internal val overviewOf: suspend (String, String) -> SneakResponse?,
) {
    /**
     * Writes the draft for a range: gathers the inputs, logs the run's facts, and runs the parts
     * while the static analyzers work beside the model.
     *
     * @param request the draft request
     * @param r the diff being reviewed
     * @param job the in-flight progress entry, driven here
     */
    suspend fun write(
        request: DraftReviewRequest,
        r: ResolvedRange,
        job: DraftJob,
    ) {
        val inputs = DraftInputs.gather(request, r, review, ranges, threads, settings, teamRules)
        val ai = models.settings
        val who = "${ai.provider} · ${ai.model}, thinking ${ai.thinking}"
        // A default strictness and a blank or "default" thinking level are left out of the tag,
        // giving for example "12 files|provider|model".
        val facts =
            listOfNotNull(
                "${inputs.files.size} files",
                inputs.strictness.takeIf { it != Strictness.DEFAULT }?.label,
                models.settings.provider,
                models.settings.model,
                models.settings.thinking.takeIf { it.isNotBlank() && it != "default" }?.let { "thinking $it" },
            )
        job.log.add(
            "start",
            "Review of ${inputs.rangeLabel}: ${inputs.files.size} files, ${inputs.strictness.label.lowercase()}, on $who",
            tag = facts.joinToString("|"),
        )
        job.activity = "Reading what the index knows about the change"
        job.log.add("info", "Reading what the index knows about the change; the static analyzers start beside the model")
        // The analyzers start before the parts run so they work alongside the model. The `finally`
        // below cancels them on success, failure or cancellation.
        val analysis = settings.analysis.start(inputs.analysisInput(ruleSettings(r.root)))
        try {
            coroutineScope(DraftWriting(inputs, this@DraftPipeline, analysis, job, who, request, r))
        } finally {
            // the analyzers stop however the run ends
            analysis.cancel()
        }
    }

    /**
     * Stores the checked draft. A scoped write keeps the earlier walk steps for files outside the
     * scope and adds the reconciled steps of the written parts.
     */
    internal suspend fun store(
        request: DraftReviewRequest,
        inputs: DraftInputs,
        verdict: String,
        summary: String,
        checked: CheckedDraft,
        omitted: List<String>,
        written: List<WrittenPart>,
        verdicts: List<RequirementVerdictResponse>,
    ) {
        val r = inputs.range
        drafts.stored {
            // With a null scope the earlier walk steps are dropped entirely. A verdict outside
            // `DraftChecker.EVENTS` is stored as "comment".
            replace(
                r.root, r.key, inputs.scope,
                Draft(
                    summary.trim(),
                    if (verdict in DraftChecker.EVENTS) verdict else "comment",
                    request.pullRequest,
                    null,
                    null,
                    models.settings.model,
                    inputs.cases.size,
                    inputs.threads.size,
                    System.currentTimeMillis(),
                    inputs.strictness.id,
                    inputs.personas.map { it.id },
                    checked.proposed,
                    checked.dropped,
                    omitted,
                    inputs.scope?.let { scope -> (drafts.draft(r.root, r.key)?.walk ?: emptyList()).filter { it.file !in scope } }.orEmpty() +
                        ReviewWalker.reconcile(written.flatMap { it.walk }, inputs.files, checked.kept),
                    models.settings.provider,
                    verdicts,
                ),
                checked.kept,
            )
        }
    }

    /**
     * Runs the parts with at most three in flight and returns them in order. A stop, a disabled AI,
     * or a rejected provider login aborts the whole run, as does every part failing; other failed
     * parts come back as failed entries.
     */
    internal suspend fun writeAll(
        parts: List<DraftPart>,
        job: DraftJob,
        write: suspend (DraftPart) -> WrittenPart,
    ): List<WrittenPart> {
        // At most `PARALLEL_BATCHES` writes hold the gate at once.
        val gate = Semaphore(PARALLEL_BATCHES)
        val attempts = coroutineScope(PartOutcomes(parts, gate, write))
        val stop =
            attempts.mapNotNull { it.exceptionOrNull() }.firstOrNull {
                // Any one of these codes aborts the run even when other parts succeeded. Other
                // failures only mark their own part.
                it is AiFailure && (it.code == "AI_STOPPED" || it.code == "AI_OFF" || it.code == "AI_PROVIDER_AUTH")
            }
        // Partial success returns a list in part order with failed entries in place, so indexes
        // still line up with `parts`.
        if (stop == null && !attempts.all { it.isFailure }) {
            return attempts.mapIndexed { i, attempt ->
                attempt.getOrElse { x ->
                    // a failed part still counts as done for the progress bar
                    job.partDone()
                    // The message prefers a `CodeReviewException` or `AiFailure` message and
                    // otherwise falls back to the exception's class name.
                    WrittenPart.failed(i, parts.size, parts[i].files.size, (x as? CodeReviewException)?.message ?: (x as? AiFailure)?.message ?: x::class.simpleName)
                }
            }
        }
        // This point is reached only when a stop failure exists or every part failed, so the first
        // attempt's exception is never null. With no parts, `all` is true for the empty list and
        // `first()` throws `NoSuchElementException`.
        throw stop ?: attempts.first().exceptionOrNull()!!
    }

    /**
     * Keeps a reply that was not valid JSON so it can be read, newest ten only.
     */
    internal fun keep(reply: String) {
        // The preview is cut to 200 characters with newlines flattened so it stays on one stderr
        // line.
        System.err.println(
            "Review draft: a reply was not valid JSON (${reply.length} characters), " +
                "kept in logs/: ${reply.take(200).replace('\n', ' ')}…",
        )
        // Without a log directory only the stderr preview remains.
        val dir = settings.logDir ?: return
        // File errors are swallowed, so a failed log write never fails the draft.
        runCatching {
            Files.createDirectories(dir)
            // The timestamp has the same digit count for any current time, so reverse name order
            // is newest first. Two replies in the same millisecond share a name and the later
            // overwrites the earlier.
            val name = "review-draft-${System.currentTimeMillis()}.txt"
            Files.writeString(dir.resolve(name), reply)
            // keep the ten newest
            Files.list(dir).use { paths ->
                paths
                    .filter { it.fileName.toString().startsWith("review-draft-") }
                    .sorted(Comparator.reverseOrder())
                    .skip(10)
                    .forEach { Files.deleteIfExists(it) }
            }
        }
    }

    private companion object {
        /** Parts in flight at once in the parallel drafting run. */
        const val PARALLEL_BATCHES = 3
    }
}
