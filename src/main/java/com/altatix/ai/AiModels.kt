package com.altatix.ai

import dev.langchain4j.exception.AuthenticationException
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ChatRequestParameters
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import java.net.URI
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The configured model, one call per purpose, over langchain4j's [ChatModel] (and its
 * [StreamingChatModel], when there is one). The purpose labels the call and picks the model: the
 * light model for the side jobs in [LIGHT] when one is set, the main model otherwise. Provider
 * errors come out as [AiFailure]; with no model, every call refuses with `AI_OFF`.
 */
class AiModels(
    val settings: Settings,
    private val model: ChatModel?,
    private val streaming: StreamingChatModel? = null,
) {
    /**
     * What the AI settings chose: whether a model is [available], the [provider] and [model] shown
     * with the work, the reasoning setting ([thinking], `"default"` when left alone) and the
     * cheaper [lightModel] for side jobs, when one is set.
     */
    data class Settings(
        val available: Boolean,
        val provider: String,
        val model: String,
        val thinking: String = "default",
        val lightModel: String? = null,
    )

    /** Asks once and waits for the whole answer; [choice] names another model for this call. */
    suspend fun chat(purpose: String, request: ChatRequest, choice: ModelChoice? = null): ChatResponse {
        val model = model ?: throw off()
        val asked = ask(purpose, request, choice)
        return provider { runInterruptible(Dispatchers.IO) { model.chat(asked) } }
    }

    /**
     * Asks once and hands each piece of the answer to [onToken] as it comes; returns the whole
     * answer. Without a streaming model the answer comes in one piece.
     */
    suspend fun stream(purpose: String, request: ChatRequest, onToken: (String) -> Unit): ChatResponse {
        val streaming = streaming
            ?: return chat(purpose, request).also { it.aiMessage().text()?.let(onToken) }
        val asked = ask(purpose, request, null)
        return provider {
            suspendCancellableCoroutine { done ->
                streaming.chat(asked, object : StreamingChatResponseHandler {
                    override fun onPartialResponse(partial: PartialResponse, context: PartialResponseContext) {
                        // A stopped caller stops the answer too.
                        if (done.isActive) onToken(partial.text()) else context.streamingHandle().cancel()
                    }

                    override fun onCompleteResponse(response: ChatResponse) = done.resume(response)

                    override fun onError(error: Throwable) = done.resumeWithException(error)
                })
            }
        }
    }

    /** The model a call for [purpose] goes to. */
    internal fun modelFor(purpose: String, choice: ModelChoice?): String =
        choice?.model ?: settings.lightModel?.takeIf { purpose in LIGHT } ?: settings.model

    private fun ask(purpose: String, request: ChatRequest, choice: ModelChoice?): ChatRequest {
        val named = ChatRequestParameters.builder().modelName(modelFor(purpose, choice)).build()
        return request.toBuilder().parameters(request.parameters().overrideWith(named)).build()
    }

    private inline fun <T> provider(call: () -> T): T =
        try {
            call()
        } catch (e: CancellationException) {
            throw e
        } catch (e: AiFailure) {
            throw e
        } catch (e: Exception) {
            throw if (generateSequence<Throwable>(e) { it.cause }.any { it is AuthenticationException }) {
                AiFailure("AI_PROVIDER_AUTH", "The model provider refused the API key: ${e.message}", e)
            } else {
                AiFailure("AI_PROVIDER", "The model provider failed: ${e.message}", e)
            }
        }

    private fun off() = AiFailure("AI_OFF", "AI is off. Choose a model provider in the app's AI settings.")

    companion object {
        /** The side jobs the light model does when one is set: the triage stamps its verdicts with it. */
        val LIGHT = setOf("review-triage")

        /**
         * The models the environment sets, through the OpenAI-compatible provider:
         * `WTFCODE_AI_BASE_URL` (the API root, with its `/v1`; OpenAI's when unset),
         * `WTFCODE_AI_API_KEY`, `WTFCODE_AI_MODEL` and `WTFCODE_AI_LIGHT_MODEL`. AI is off when no
         * model is set.
         */
        fun fromEnv(env: Map<String, String> = System.getenv()): AiModels {
            fun read(name: String) = env[name]?.trim()?.takeIf { it.isNotEmpty() }
            val model = read("WTFCODE_AI_MODEL")
                ?: return AiModels(Settings(false, "", ""), null)
            val base = read("WTFCODE_AI_BASE_URL")
            val key = read("WTFCODE_AI_API_KEY")
            val provider = base?.let { URI(it).authority ?: it } ?: "api.openai.com"
            return AiModels(
                Settings(true, provider, model, lightModel = read("WTFCODE_AI_LIGHT_MODEL")),
                OpenAiChatModel.builder().baseUrl(base).apiKey(key).modelName(model).build(),
                OpenAiStreamingChatModel.builder().baseUrl(base).apiKey(key).modelName(model).build(),
            )
        }
    }
}
