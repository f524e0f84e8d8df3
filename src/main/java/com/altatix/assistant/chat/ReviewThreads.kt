package com.altatix.assistant.chat

/** The reviewer's live threads with the assistant, as the app's chat keeps them. */
interface ReviewThreads {
    /** The threads on the range [base]..[head] of the folder [root]. */
    suspend fun of(root: String, base: String, head: String): List<ReviewThread>
}

/**
 * One thread: its [conversationId], where it is anchored ([file], [side] and lines, or a
 * [caseId], or neither for the whole change), its [exchanges] oldest first, and the [summary] of
 * the first [summarized] of them.
 */
data class ReviewThread(
    val conversationId: String,
    val file: String?,
    val caseId: String?,
    val side: String?,
    val startLine: Int?,
    val endLine: Int?,
    val exchanges: List<ReviewExchange>,
    val summary: String?,
    val summarized: Int,
)

/** One question of the reviewer's and the assistant's [answer], null while unanswered. */
data class ReviewExchange(val question: String, val answer: String?)
