/*
 * Wraps AiModels so that each call which returns a response reports one ModelUse to onCall,
 * holding the purpose, the model name, the elapsed milliseconds and the input and output token
 * counts. Both chat and stream go through the same timing wrapper, so a call that throws reports
 * nothing.
 */
package com.altatix.ai

import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/** [models], with every answered call timed and reported as one [ModelUse] through [onCall]. */
class CountedModels(
    private val models: AiModels,
    private val onCall: (ModelUse) -> Unit,
) {
    /** [AiModels.chat], counted. */
    suspend fun chat(purpose: String, request: ChatRequest, choice: ModelChoice? = null): ChatResponse =
        counted(purpose, choice) { models.chat(purpose, request, choice) }

    /** [AiModels.stream], counted. */
    suspend fun stream(purpose: String, request: ChatRequest, onToken: (String) -> Unit): ChatResponse =
        counted(purpose, null) { models.stream(purpose, request, onToken) }

    private inline fun counted(purpose: String, choice: ModelChoice?, call: () -> ChatResponse): ChatResponse {
        val start = System.nanoTime()
        val response = call()
        // The model name comes from the response when the provider gave one, and otherwise from
        // the same choice AiModels used. Missing usage counts as zero tokens. Nanoseconds are
        // divided by 1_000_000 to get milliseconds, so 2_500_000 ns reports 2.
        val usage = response.tokenUsage()
        onCall(
            ModelUse(
                purpose,
                response.modelName() ?: models.modelFor(purpose, choice),
                (System.nanoTime() - start) / 1_000_000,
                (usage?.inputTokenCount() ?: 0).toLong(),
                (usage?.outputTokenCount() ?: 0).toLong(),
            ),
        )
        return response
    }
}
