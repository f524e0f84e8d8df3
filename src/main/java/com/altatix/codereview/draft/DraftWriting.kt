/*
 * Produces a code-review draft for a resolved range. Planning, diagrams and test planning start
 * concurrently, and the plan is then split into parts that PartWriter writes. Requirement
 * verdicts, model comments and static analyzer findings are merged into a summary, and the result
 * is stored. Progress goes to the shared job's log, counters and narrator throughout. Each merge
 * step needs the written parts and the awaited analysis report, so the steps run in this order.
 */
package com.altatix.codereview.draft

import com.altatix.client.request.DraftReviewRequest
import com.altatix.codereview.analysis.FindingComments
import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.draft.check.DraftMerge
import com.altatix.codereview.draft.check.RequirementVerdicts
import com.altatix.codereview.draft.input.DraftChapters
import com.altatix.codereview.draft.input.DraftInputs
import com.altatix.codereview.draft.progress.DraftJob
import com.altatix.codereview.draft.progress.DraftNarrator
import com.altatix.codereview.draft.summary.ReviewSummary
import com.altatix.codereview.draft.summary.SummaryWriter
import com.altatix.codereview.draft.write.DraftToolkit
import com.altatix.codereview.draft.write.PartWriter
import com.altatix.staticanalysis.AnalysisReport
import com.altatix.staticanalysis.AnalysisRun
import com.altatix.staticanalysis.AnalyzerFinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

/**
 * Writes the review draft: the parts, the analyzers' findings and the summary, then stores it,
 * reporting progress on the shared [job].
 */
internal class DraftWriting(
    val inputs: DraftInputs,
    val pipeline: DraftPipeline,
    val analysis: AnalysisRun,
    val job: DraftJob,
    val who: String,
    val request: DraftReviewRequest,
    val range: ResolvedRange,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When inputs carry no scope, the plan and diagram blocks are told so through this flag.
        val unscoped = inputs.scope == null
        val plan = scope.async(block = ChangePlan(unscoped, pipeline, inputs))
        val diagrams = scope.async(block = SummaryDiagrams(unscoped, pipeline, inputs))
        // Test planning depends on the deferred plan, but it is awaited only when the summary is
        // built, so it overlaps the part writing.
        val testing = scope.async(block = PlanTesting(plan))
        val toolkit = DraftToolkit.of(pipeline.settings, inputs, analysis)

        // Awaiting the plan here blocks until planning ends, and the part count decides the
        // writing path below.
        val parts = DraftChapters.of(plan.await(), inputs.files, inputs.important)
        job.parts(parts.size)
        job.log.add(
            "info",
            if (parts.size == 1) {
                "Read in one part"
            } else {
                "Split into ${parts.size} parts, up to 3 written at once"
            },
        )
        val narrator = DraftNarrator(job.live)
        narrator.context(inputs, toolkit.skills.map { it.description }, toolkit.tools.tools.map { it.name }, pipeline.settings.analysis.analyzers.map { it.name }, parts)
        val writer = PartWriter(
            inputs,
            toolkit,
            pipeline.author,
            job,
            narrator,
            parts.size == 1,
            pipeline.settings.context,
            pipeline.settings.contextBudget,
            KeepReply(pipeline),
            who,
        )
        // A lone part is written directly, and the writer was already told it is alone through the
        // parts.size == 1 argument. Several parts go through pipeline.writeAll with numbered
        // wrappers.
        val written = if (parts.size == 1) {
            listOf(writer.write(parts.first()))
        } else {
            pipeline.writeAll(parts, job, NumberedPartWriter(writer, parts))
        }

        // Throws if the scope was cancelled, so no merging happens after cancellation.
        scope.ensureActive()
        val judged = RequirementVerdicts.merge(inputs.requirements, written.flatMap { it.drafted.requirements }, inputs.files)
        // Any unmet requirement forces request_changes, overriding whatever verdict DraftMerge
        // derives from the parts.
        val verdict = if (judged.any { it.verdict == "unmet" }) "request_changes" else DraftMerge.verdict(written)
        val model = DraftMerge.modelComments(written)
        job.activity = "Checking the static analysis"

        job.log.add("info", "Collecting the static analyzers' findings")
        // If the await gives null, a report holding only a failure note takes its place. The note
        // gives the wait in whole seconds, and that failure later appears in checked and in the
        // log.
        val report = analysis.await(pipeline.settings.analysisWait) ?: AnalysisReport(
            failed = listOf("the analyzers ran past ${pipeline.settings.analysisWait.seconds}s after the draft"),
        )
        // A finding counts as not real only if its file is among the inputs and the configured
        // verdict for that file's head under range.root is "not_real". Findings on other files
        // count as real.
        val notReal: (AnalyzerFinding) -> Boolean = { finding ->
            inputs.files[finding.file]?.let { file ->
                pipeline.settings.verdicts.of(range.root, file.head, finding)?.verdict == "not_real"
            } ?: false
        }
        val found = FindingComments.merge(report, model, inputs.strictness, notReal)
        if (report.findings.isNotEmpty() || found.isNotEmpty()) narrator.flagged(report.findings.size, found)
        // Counts findings inside the strictness severities that were judged not real, so the
        // checked result can account for them.
        val judgedOut = report.findings.count { it.severity in inputs.strictness.severities && notReal(it) }
        val checked = DraftMerge.checked(written, model, found, report.failed, judgedOut)
        val omitted = DraftMerge.omitted(inputs.generated, written)
        if (report.findings.isNotEmpty()) {
            job.log.add("info", "The analyzers found ${report.findings.size}; ${found.size} join the review")
        }
        report.failed.forEach { job.log.add("info", "Analyzer did not finish: $it") }

        if (written.size > 1) narrator.summing()
        job.log.add("info", if (written.size > 1) "Summing up the whole change" else "Writing the summary")
        // The narrative sees generated-file omissions and dropped comments together, while the
        // summary receives them separately.
        val narrative = SummaryWriter(pipeline.models).narrative(
            inputs.rangeLabel,
            written,
            checked.kept,
            omitted + checked.dropped,
        ) {
            // Runs for each model call. For example, 2345 millis is logged as "2.3s".
            job.count(it)
            narrator.call(it)
            job.log.add("call", "${it.purpose} answered in ${"%.1f".format(it.millis / 1000.0)}s · ${it.inputTokens} tokens in · ${it.outputTokens} out · ${it.model}")
        }
        val summary = ReviewSummary.finish(narrative, found, omitted, checked.dropped, diagrams.await(), testing.await(), RequirementVerdicts.markdown(inputs.requirements, judged))

        scope.ensureActive()
        // Writes a diagnostic to stderr only when comments were dropped or none survived.
        if (checked.dropped.isNotEmpty() || checked.kept.isEmpty()) {
            System.err.println(
                "Review draft: the model wrote ${checked.proposed} comments over ${written.size} part(s), " +
                    "kept ${model.size}; the analyzers added ${found.size}. " +
                    checked.dropped.joinToString("; "),
            )
        }
        // Set before the log line, whose !! relies on it. For example, 61400 ms elapsed prints
        // "61s".
        job.finishedAt = System.currentTimeMillis()
        narrator.finished(checked.kept.size, verdict)
        job.log.add(
            "done",
            "Finished: ${checked.kept.size} comments, verdict ${verdict.replace('_', ' ')}, in " +
                "${"%.0f".format((job.finishedAt!! - job.startedAt) / 1000.0)}s",
        )

        // Storing comes last, after the second cancellation check, so a cancelled job stores
        // nothing.
        pipeline.store(request, inputs, verdict, summary, checked, omitted, written, judged)
    }
}
