package com.altatix.codereview.analysis

import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.store.DraftComment
import com.altatix.staticanalysis.AnalysisReport
import com.altatix.staticanalysis.AnalyzerFinding
import java.util.UUID

/** Turn static-analysis findings into draft comments for the review. */
object FindingComments {

    /**
     * Tool findings as draft comments, alongside the model's. The model wins a collision, so two
     * comments never claim the same line. Only findings whose severity [strictness] admits are kept,
     * and a finding [notReal] calls not real is dropped. Where several findings share a line, the
     * one with the highest severity is kept.
     */
    fun merge(report: AnalysisReport, model: List<DraftComment>, strictness: Strictness,
              notReal: (AnalyzerFinding) -> Boolean = { false }): List<DraftComment> {
        val taken = model.map { Triple(it.file, it.side, it.line) }.toSet()
        return report.findings
            .asSequence()
            .filter { it.severity in strictness.severities }
            .filterNot { Triple(it.file, it.side, it.line) in taken }
            .filterNot(notReal)
            .sortedBy { RANK.indexOf(it.severity) }
            .distinctBy { Triple(it.file, it.side, it.line) }
            .sortedWith(compareBy({ it.file }, { it.line }))
            .map {
                DraftComment(
                    id = UUID.randomUUID().toString(),
                    file = it.file,
                    side = it.side,
                    line = it.line,
                    startLine = null,
                    body = it.message,
                    severity = it.severity,
                    origin = "analysis:${it.analyzer}",
                    originLabel = it.title,
                    status = "draft",
                )
            }
            .toList()
    }

    private val RANK = listOf("blocker", "concern", "question", "nit")
}
