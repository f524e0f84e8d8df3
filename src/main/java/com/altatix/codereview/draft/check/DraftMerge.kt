package com.altatix.codereview.draft.check

import com.altatix.codereview.draft.write.WrittenPart
import com.altatix.codereview.store.DraftComment

/**
 * Assembles the finished [CheckedDraft] out of the parts of a written draft. Pure and stateless.
 */
object DraftMerge {

    /** The most serious verdict across all parts wins (request changes > comment > approve). */
    fun verdict(parts: List<WrittenPart>): String {
        val verdicts = parts.map { it.drafted.verdict.trim().lowercase() }
        return when {
            "request_changes" in verdicts -> "request_changes"
            verdicts.isNotEmpty() && verdicts.all { it == "approve" } -> "approve"
            else -> "comment"
        }
    }

    /** The model's comments, concatenated across parts and de-duped on location + body. */
    fun modelComments(parts: List<WrittenPart>): List<DraftComment> =
        parts.flatMap { it.checked.kept }.distinctBy { listOf(it.file, it.side, it.line, it.body) }

    /** The checked draft: all comments, the number proposed across parts, and the discarded list. */
    fun checked(
        parts: List<WrittenPart>,
        model: List<DraftComment>,
        found: List<DraftComment>,
        analysisFailed: List<String>,
        judgedOut: Int
    ): CheckedDraft = CheckedDraft(
        kept = model + found,
        proposed = parts.sumOf { it.checked.proposed },
        dropped = buildList {
            parts.flatMap { it.checked.dropped }.forEach(::add)
            analysisFailed.forEach { add("analysis: $it") }
            if (judgedOut > 0) add("$judgedOut static finding${if (judgedOut == 1) "" else "s"} " +
                "a triage judged not real (still in the Static analysis tab)")
        }
    )

    /** The generated list, plus every part's omitted entries not already in it. */
    fun omitted(generated: List<String>, parts: List<WrittenPart>): List<String> =
        generated + parts.flatMap { it.omitted }.filterNot(generated::contains)
}
