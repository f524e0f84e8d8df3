package com.altatix.codereview.draft.check

import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.ReviewRequirement
import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.draft.write.DraftedVerdict

/**
 * Reconciles the writer's requirement verdicts with the ticket requirements: matches by id and
 *  checks file, line and evidence against the diff. Pure and stateless.
 */
object RequirementVerdicts {

    /**
     * One verdict per requirement. A file is kept only if it is in the diff, a line only with that
     *  file and only if positive, and evidence only on an "unmet" verdict, checked against the diff.
     *  A requirement the writer did not judge comes back "unclear".
     */
    fun merge(
        requirements: List<ReviewRequirement>,
        said: List<DraftedVerdict>,
        files: Map<String, FileDiff>
    ): List<RequirementVerdictResponse> {
        val byId = said
            .filter { it.verdict.trim().lowercase() in RequirementVerdictResponse.VERDICTS }
            .groupBy { it.id.trim().uppercase() }
        return requirements.map { req ->
            // If the writer judged a requirement more than once, an unmet verdict wins over a met
            //  one, and either over anything else.
            val verdict = byId[req.id.uppercase()].orEmpty().let { found ->
                found.firstOrNull { it.verdict.trim().lowercase() == "unmet" }
                    ?: found.firstOrNull { it.verdict.trim().lowercase() == "met" }
                    ?: found.firstOrNull()
            }
            if (verdict == null) {
                RequirementVerdictResponse(
                    id = req.id,
                    verdict = "unclear",
                    why = "The review did not judge it: read the change against it, or review again."
                )
            } else {
                val predictedFile = verdict.file?.trim()?.takeIf { it in files }
                val anchored = verdict.evidence?.takeIf { verdict.verdict.trim().lowercase() == "unmet" }
                    ?.let { DraftChecker.evidence(it, files, null) }
                // A line without a file cannot be shown.
                val line = verdict.line?.takeIf { predictedFile != null && it > 0 }
                RequirementVerdictResponse(
                    id = req.id,
                    verdict = verdict.verdict.trim().lowercase(),
                    why = verdict.why.trim(),
                    file = predictedFile,
                    line = line,
                    evidence = anchored
                )
            }
        }
    }

    /**
     * A markdown list of the requirements with their verdicts, or null when there are no
     *  requirements.
     */
    fun markdown(requirements: List<ReviewRequirement>, verdicts: List<RequirementVerdictResponse>): String? {
        if (requirements.isEmpty()) return null
        val byId = verdicts.associateBy { it.id }
        return requirements.joinToString("\n") { req ->
            val v = byId[req.id]
            val word = when (v?.verdict) {
                "met" -> "Met"
                "unmet" -> "**Not met**"
                else -> "Unclear"
            }
            val at = v?.let { verdict -> verdict.file?.let { " (`$it${verdict.line?.let { line -> ":$line" } ?: ""}`)" } }
                .orEmpty()
            val why = v?.why?.takeIf { it.isNotBlank() }
                ?.let { " — ${it.replace('\n', ' ')}" }
                .orEmpty()
            "- ${req.id} · ${req.title}: $word$at$why"
        }
    }
}
