/*
 * Turns a one-sentence description into a drafted custom rule and a trial run of it over the
 * project. The drafter is called with a coroutine scope, asks the service's model for rule text,
 * parses it, gives the rule a unique id, scans the project's files with it and converts it to a
 * custom rule. The response bundles that rule with the matches, totals and problems found.
 */
package com.altatix.codereview.tuning

import com.altatix.client.request.CustomRuleDraftRequest
import com.altatix.client.response.CustomRuleDraftResponse
import com.altatix.client.response.RuleMatchResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.linter.FolderScan
import com.altatix.linter.RuleProof
import com.altatix.linter.writer.TextRuleWriter
import kotlinx.coroutines.CoroutineScope

internal class RuleDrafter(
    private val request: CustomRuleDraftRequest,
    private val service: RuleTuningService,
) : suspend (CoroutineScope) -> CustomRuleDraftResponse {

    override suspend fun invoke(scope: CoroutineScope): CustomRuleDraftResponse {
        val sentence = request.sentence.trim()
        // Sentences shorter than 8 characters after trimming are rejected before any service call;
        // "no logs" has 7 and fails.
        if (sentence.length < 8) {
            throw CodeReviewException(
                "RULE_SENTENCE",
                "Say what the rule should catch, in a sentence.",
            )
        }
        val root = service.root()
        val files = service.files()
        // Count files per extension; files without an extension are left out.
        val extensions = files
            .groupingBy { "." + it.substringAfterLast('.', "") }
            .eachCount()
            .filterKeys { it.length > 1 }
        val text = service.ask(
            "review-rule-writer",
            TextRuleWriter.SYSTEM,
            TextRuleWriter.prompt(root.fileName?.toString().orEmpty(), sentence, extensions, request.match, request.pass),
        )
        // A null parse means the reply held no readable rule, reported with the same code as a
        // failed conversion below.
        val lint = TextRuleWriter.read(text, sentence, request.match, request.pass)
            ?: throw CodeReviewException(
                "RULE_UNREADABLE",
                "The model's reply held no rule that could be read. Try the sentence again.",
            )
        // An empty id falls back to "rule" before being made unique for this root.
        val rule = lint.copy(id = service.unique(lint.id.ifEmpty { "rule" }, root, null))
        val scan = FolderScan.scan(root, files, rule)
        val custom = service.custom(rule)
            ?: throw CodeReviewException(
                "RULE_UNREADABLE",
                "The model's reply held no rule that could be read. Try the sentence again.",
            )
        // Problems join the static checks of the rule with those the scan reported.
        return CustomRuleDraftResponse(
            custom,
            scan.matches.map {
                RuleMatchResponse(it.path, it.line, it.text)
            },
            scan.total,
            scan.files,
            RuleProof.problems(rule) + scan.problems,
        )
    }
}
