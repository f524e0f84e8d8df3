package com.altatix.codereview.author

import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelUse
import com.altatix.ai.agent.Author
import com.altatix.ai.agent.AuthorRequest
import com.altatix.ai.agent.LoopWording
import com.altatix.ai.agent.ReadingAuthor
import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.ToolContext

import java.util.UUID

import kotlinx.coroutines.withContext

/**
 * Writes a review after reading around the change: a [ReadingAuthor] under the [REVIEW] wording,
 * run in a tool context of its own. It returns the text the model writes at the end.
 */
class ReviewInvestigator(
    base: AiModels,
    notesAt: Int = 40000,
    reading: ModelChoice = ModelChoice(base.settings.lightModel, "low"),
) : Author {
    /**
     * One ReadingAuthor is built per investigator and shared by every draft call. Only the tool
     * context differs from one call to the next.
     */
    private val author = ReadingAuthor(base, notesAt, reading, REVIEW)

    /**
     * Each call runs under its own ToolContext named "review-" plus a random UUID, so separate
     * drafts, including concurrent ones, get distinct context names.
     */
    override suspend fun draft(
        request: AuthorRequest,
        onDelta: (String) -> Unit,
        onRead: (ToolRead) -> Unit,
        onCall: (ModelUse) -> Unit,
        onInternal: (String) -> Unit,
    ): String? =
        withContext(ToolContext("review-" + UUID.randomUUID(), "")) {
            author.draft(request, onDelta, onRead, onCall, onInternal)
        }

    companion object {
        /** The wording that casts this pass as one reading before writing a review. */
        val REVIEW by lazy {
            LoopWording(
                READING,
                WRITING,
                WRITE_NOW,
                ::guide,
            )
        }

        /**
         * The last of the rounds is taken as the writing round, so reading gets rounds - 1 steps.
         * For example, rounds = 2 gives the one-step wording, and rounds = 5 gives "up to 4
         * steps".
         */
        fun guide(
            rounds: Int,
            tools: List<String>,
            playbook: String,
        ): String =
            buildString {
                appendLine("# Looking around before you comment")
                // With a single reading step, the model is asked for all of its reads in that one reply.
                if (rounds - 1 == 1) {
                    appendLine(
                        "You have tools that read the open folder (${tools.joinToString()}), for one " +
                            "step: ask now for every read you need, all at once (up to 8; " +
                            "they run side by side). Then you write the JSON from what they return; there " +
                            "is no second step.",
                    )
                } else {
                    appendLine("You have tools that read the open folder (${tools.joinToString()}). Use them for up to ${rounds - 1} steps, then write the JSON.")
                }
                appendLine(
                    "- The diff shows three lines around each change; the skills below say what to read " +
                        "beyond them, and when.",
                )
                appendLine(
                    "- The tools read the files on disk. When the head of the range is not the working " +
                        "tree, the disk may differ from the head: for the changed code, the diff and " +
                        "`read_change` (with the range's base and head) are what counts.",
                )
                appendLine(
                    "- Read for the heaviest changes first; you will not have time to read everything. " +
                        "Ask for several reads in one step when they do not depend on each other.",
                )
                appendLine("- Your final reply is only the JSON object, as described above.")
                // A blank playbook adds nothing, not even the separating empty line. The trimEnd
                // below drops the newline left by the last appendLine either way.
                if (playbook.isNotBlank()) {
                    appendLine()
                    append(playbook)
                }
            }.trimEnd()

        const val READING = "review-reading"
        const val WRITING = "review-draft"

        // The note that ends the reading and asks for the review.
        const val WRITE_NOW =
            "(Note from the app, not the reviewer: no more tools. Write the review now, as the " +
                "JSON object asked for, from the diff and what you have read.)"
    }
}
