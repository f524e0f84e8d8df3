package com.altatix.codereview.draft.input

import com.altatix.assistant.chat.ReviewThread
import com.altatix.assistant.chat.ReviewThreads
import com.altatix.changes.ChangeManager
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.response.ReviewCaseSummary
import com.altatix.client.response.ReviewRequirement
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.analysis.ChangedFiles
import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.diff.ReviewRanges
import com.altatix.codereview.draft.DraftSettings
import com.altatix.codereview.draft.quietly
import com.altatix.codereview.reviewer.ReviewLens
import com.altatix.codereview.reviewer.ReviewPersona
import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.rule.ReviewRule
import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.RuleSettings
import java.nio.file.Path

/**
 * Everything the draft needs about the range before it looks at any file: the cases, the
 * live review threads on the range, the file diffs and the reviewer hints.
 *
 * [gather] is the one assembly point — file scope applied, the cases and threads narrowed to
 * it, and the strictness/persona/lens hints resolved. The derived lookups below are built
 * once from those fields.
 */
class DraftInputs(
    val base: String,
    val head: String,
    val range: ResolvedRange,
    /** non-null = the review is limited to these files */
    val scope: Set<String>?,
    val allCases: List<ReviewCaseSummary>,
    val cases: List<CaseInput>,
    val threads: List<ReviewThread>,
    val files: Map<String, FileDiff>,
    val overview: String?,
    val strictness: Strictness,
    val personas: List<ReviewPersona>,
    val lenses: List<ReviewLens>,
    val focus: String?,
    /** the team rules that apply to this change */
    val rules: List<ReviewRule>,
    val requirements: List<ReviewRequirement> = emptyList(),
) {
    /** e.g. "main → feature/branch" */
    val rangeLabel =
        "${range.review.base.label} → " +
            (if (range.worktree) "the working tree (uncommitted)" else range.review.head.label) +
            (if (scope != null) ". Review only ${scope.joinToString()}; the rest of the change is reviewed separately." else "")

    /** every file touched by any case */
    val important: Set<String> = allCases.flatMap { it.files }.toSet()

    /** case id → title */
    val caseTitles: Map<String, String> = allCases.associate { it.id to it.title }

    /** conversation id → its first question (at most 120 chars), or "thread" */
    val threadTitles: Map<String, String> =
        threads.associate { t -> t.conversationId to (t.exchanges.firstOrNull()?.question?.take(120) ?: "thread") }

    /** rule id → title */
    val ruleTitles: Map<String, String> = rules.associate { it.id to it.title }

    /** a note for each generated file in [files] */
    val generated: List<String> =
        files.keys.filter(DraftBatches::generated).map(DraftBatches::generatedNote)

    /** the static-analysis input over the non-generated files */
    fun analysisInput(rules: RuleSettings): AnalysisInput =
        AnalysisInput(
            files = files.values.filterNot { DraftBatches.generated(it.path) }.map(ChangedFiles::of),
            root = Path.of(range.root),
            rules = rules,
            headSha = range.review.head.sha ?: "WORKTREE",
            repository = range.review.repository,
        )

    companion object {
        /** hard cap on the case list, for a sprawling change */
        const val MAX_CASES = 30

        /** how many of the cases get their change text fetched */
        const val MAX_DETAILED_CASES = 8

        /**
         * Fetches and assembles the inputs: the full-branch cases, the case texts, the threads,
         * the file diffs and, for an unscoped review, the overview.
         */
        suspend fun gather(
            request: DraftReviewRequest,
            range: ResolvedRange,
            review: ChangeManager,
            ranges: ReviewRanges,
            threads: ReviewThreads?,
            settings: DraftSettings,
            teamRules: (Collection<String>) -> List<ReviewRule>,
        ): DraftInputs {
            val base = request.base
            val head = request.head
            // falls back to the range's own review when the full-branch fetch yields nothing
            val full =
                quietly(FullBranchCases(review, base, head)) ?: range.review
            // An empty or missing file list means an unscoped review (null), never an empty scope.
            // Repeated paths collapse to one.
            val scope = request.files.distinct().takeIf { it.isNotEmpty() }?.toSet()
            // Quiet cases are dropped. Under a scope, a case stays if any one of its files is in
            // scope. This list is not capped, so `important` and `caseTitles` cover every case
            // that passes, beyond the MAX_CASES that become CaseInput.
            val allCases =
                full.cases.filter { it.kind != "quiet" && (scope == null || it.files.any(scope::contains)) }
            // The detailed set is drawn from the front of the same list that MAX_CASES cuts, so it
            // is always a subset of the cases kept below. The first 8 get their text fetched and
            // the remaining 22 go without.
            val detailed = allCases.take(MAX_DETAILED_CASES).toSet()
            val cases =
                allCases.take(MAX_CASES).map { case ->
                    val text =
                        if (case in detailed) {
                            // quietly can yield null, so a detailed case may still end up with no
                            // text and an empty location list.
                            quietly(CaseDescription(review, base, head, case))
                        } else {
                            null
                        }
                    CaseInput(case, text?.text, text?.locations ?: emptyList())
                }
            // Only the capped cases count here. In a scoped review, a thread whose file is outside
            // the scope survives only if its case is among the first MAX_CASES.
            val caseIds = cases.mapTo(mutableSetOf()) { it.summary.id }
            val threadList =
                (threads?.of(range.root, base, head) ?: emptyList())
                    .filter { scope == null || it.file in scope || it.caseId in caseIds }
            val files = ranges.diffs(base, head, range.review, scope)
            // An empty diff ends the draft before the overview and team-rule lookups run.
            if (files.isEmpty()) {
                throw CodeReviewException("DRAFT_NOTHING", "That file has no text diff in this range to review.")
            }
            // A scoped review skips the overview, as it skips the requirements below.
            val overview = if (scope == null) quietly(ChangeDescription(review, base, head)) else null
            val stance = Strictness.of(request.strictness)
            val personas = settings.reviewers.of(request.personas)
            val lenses = settings.lenses.of(request.lenses)
            // the team rules for the changed files, generated paths excluded
            // (the same exclusion the deterministic scan follows)
            val rules = teamRules(files.keys.filterNot(DraftBatches::generated))
            // only the whole-branch review carries the requirements
            val requirements = if (scope == null) request.requirements else emptyList()
            // The arguments are positional and follow the constructor order exactly.
            return DraftInputs(
                base, head, range, scope, allCases, cases, threadList, files, overview,
                stance, personas, lenses, request.focus, rules, requirements,
            )
        }
    }
}
