package com.altatix.codereview.draft.summary

import com.altatix.ai.AiModels
import com.altatix.ai.CountedModels
import com.altatix.ai.ModelUse
import com.altatix.ai.UntrustedData
import com.altatix.codereview.draft.write.DraftPrompts
import com.altatix.codereview.draft.write.WrittenPart
import com.altatix.codereview.store.DraftComment

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

import java.util.concurrent.CancellationException

/**
 * Writes the review narrative: a blended overview across file parts.
 *
 * A single part already carries a narrative the model wrote itself, so it is reused and no call is
 * spent. Several parts go back to the model for a blended summary. If that call fails, the parts'
 * own summaries are joined instead and drafting still returns.
 *
 * ```kotlin
 * narrative("PR #42 (2 commits, 4 files)", parts, kept, gaps, onCall)
 * // several parts -> blended overview; a single part -> its summary, no call
 * ```
 */
class SummaryWriter(
    private val models: AiModels,
) {
    suspend fun narrative(
        range: String,
        parts: List<WrittenPart>,
        kept: List<DraftComment>,
        gaps: List<String>,
        onCall: (ModelUse) -> Unit,
    ): String {
        if (parts.size == 1) return parts[0].drafted.summary.trim()
        return try {
            val counted = CountedModels(models, onCall)
            val request = ChatRequest.builder()
                .messages(
                    SystemMessage.from(DraftPrompts.SUMMARY_SYSTEM),
                    UserMessage.from(
                        UntrustedData.fence(
                            ReviewSummary.prompt(
                                range,
                                parts.map { it.drafted.summary },
                                parts.flatMap { it.walk },
                                kept,
                                gaps,
                            ),
                            "review-parts",
                        ),
                    ),
                )
                .build()
            val response = counted.stream("review-draft", request, onToken = {})
            response.aiMessage().text().orEmpty().trim()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            parts.joinToString("\n\n") { it.drafted.summary.trim() }
        }
    }
}
