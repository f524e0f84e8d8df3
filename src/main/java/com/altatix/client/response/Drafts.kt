package com.altatix.client.response

/** A range's review draft as the drafts panel shows it, with the job writing it when one runs. */
data class ReviewDraftResponse(
    val base: String,
    val head: String,
    /** `history`, `drafting`, `failed`, `ready` or `none`. */
    val state: String,
    val error: String?,
    val summary: String,
    val event: String,
    val comments: List<DraftCommentResponse>,
    val pullRequest: Int?,
    val postedUrl: String?,
    val postedAt: Long?,
    val model: String?,
    val provider: String?,
    val updatedAt: Long?,
    val cases: Int,
    val threads: Int,
    val walk: List<WalkStepResponse>,
    val progress: Int,
    val reads: Int,
    val activity: String?,
    val scope: List<String>,
    val batches: Int,
    val finished: Int,
    val strictness: String,
    val personas: List<String>,
    val proposed: Int?,
    val dropped: List<String>,
    val omitted: List<String>,
    val requirements: List<RequirementVerdictResponse>,
    val toolLog: List<DraftLiveEvent>,
    val usage: DraftUsageResponse?,
    val log: List<DraftLogLine>,
)

/** A drafted comment as shown, with whether it still anchors in the diff and the evidence behind it. */
data class DraftCommentResponse(
    val id: String,
    val file: String,
    val side: String,
    val line: Int,
    val startLine: Int?,
    val body: String,
    val severity: String,
    val origin: String,
    val originLabel: String?,
    val persona: String?,
    val reviewerName: String?,
    val status: String,
    val edited: Boolean,
    val anchored: Boolean,
    val anchorNote: String?,
    val posted: Boolean,
    val provenance: CommentEvidence?,
    val provenanceProvider: String?,
)

/** Why a comment holds: what triggers it, what was expected and what happens, the trace, and how to prove it. */
data class CommentEvidence(
    val trigger: String,
    val expected: String,
    val actual: String,
    val trace: List<EvidenceStep>,
    val prove: String,
)

/** One step of an evidence trace, at a shown line. */
data class EvidenceStep(val file: String, val line: Int, val note: String)

/** What a running draft job has done so far; [state] is `none`, `ended` or `drafting`. */
data class DraftProgressResponse(
    val state: String,
    val jobId: String? = null,
    val progress: Int = 0,
    val reads: Int = 0,
    val activity: String? = null,
    val scope: List<String> = emptyList(),
    val batches: Int = 0,
    val finished: Int = 0,
    val usage: DraftUsageResponse? = null,
    /** The live events since the last update. */
    val activities: List<DraftLiveEvent> = emptyList(),
    /** Whether this update starts a new job, so earlier events are to be dropped. */
    val reset: Boolean = false,
    val log: List<DraftLogLine> = emptyList(),
)

/** The model use of a draft job. */
data class DraftUsageResponse(
    val calls: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val modelMillis: Long,
    val startedAt: Long,
    val finishedAt: Long?,
    val model: String?,
)

/** One live event of a draft job, numbered by [seq]. */
data class DraftLiveEvent(
    val seq: Int,
    val kind: String,
    val title: String,
    val chapter: String?,
    val text: String?,
    val file: String?,
    val line: Int?,
    val endLine: Int?,
    val side: String?,
    val tag: String?,
    val items: List<String>,
)

/** One line of a review run's log, numbered by [seq], written at [at] (epoch millis). */
data class DraftLogLine(
    val seq: Int,
    val at: Long,
    val part: Int?,
    val kind: String,
    val text: String,
    val file: String? = null,
    val line: Int? = null,
    val tag: String? = null,
)

/** One hunk the review walked through, and what it made of it; [kind] is `comment` or `skip`. */
data class WalkStepResponse(
    val file: String,
    val hunk: Int,
    val side: String,
    /** The first line of the hunk on [side]. */
    val line: Int,
    val endLine: Int,
    val thinking: String?,
    val kind: String,
    val reason: String?,
    val emptyThought: Boolean,
    val commentIds: List<String>,
    val chapter: WalkChapterResponse? = null,
)

/** A chapter of the review's walk: what the change means to do, and the behavior before and after. */
data class WalkChapterResponse(
    val id: String,
    val title: String,
    val intent: String,
    val before: String?,
    val after: String?,
)

/** A requirement the review is to check the change against; [kind] `new` has no [before]. */
data class ReviewRequirement(
    val id: String,
    val kind: String,
    val title: String,
    val `when`: String,
    val before: String = "",
    val after: String,
    val check: String,
)

/** The review's verdict on one requirement, with the line and evidence behind an unmet one. */
data class RequirementVerdictResponse(
    val id: String,
    val verdict: String,
    val why: String,
    val file: String? = null,
    val line: Int? = null,
    val evidence: CommentEvidence? = null,
) {
    companion object {
        /** The verdicts a review may give. */
        val VERDICTS: Set<String> = setOf("met", "unmet", "unclear")
    }
}

/** A posted review: its URL, how many comments went inline and how many into the body, and the draft after. */
data class PostedReviewResponse(val url: String, val inline: Int, val outside: Int, val draft: ReviewDraftResponse)

/** A reviewed range that has a summary or comments. */
data class ReviewedRangeResponse(
    val head: String,
    val pullRequest: Int?,
    val comments: Int,
    val posted: Int,
    val summary: Boolean,
    val model: String?,
    val postedUrl: String?,
    val postedAt: Long?,
    val updatedAt: Long,
)

/** An earlier draft of a range, kept when it was replaced. */
data class ReviewHistoryEntryResponse(
    val id: String,
    val createdAt: Long,
    val updatedAt: Long?,
    val reason: String,
    val model: String?,
    val strictness: String?,
    val personas: List<String>,
    val comments: Int,
    val approved: Int,
    val postedUrl: String?,
    val summary: String,
)

/** One review run of a range, with its usage and logs; [state] may be `interrupted`. */
data class ReviewRunResponse(
    val id: String,
    val startedAt: Long,
    val endedAt: Long?,
    val state: String,
    val provider: String?,
    val model: String?,
    val comments: Int,
    val calls: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val testState: String?,
    val log: List<DraftLogLine>,
    val testLog: List<DraftLogLine>,
)
