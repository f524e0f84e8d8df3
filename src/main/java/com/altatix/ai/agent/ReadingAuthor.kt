package com.altatix.ai.agent

import com.altatix.ai.AiModels
import com.altatix.ai.CountedModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelUse
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.ToolResult
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext

/**
 * Reads, then writes. With tools and rounds to spare, the model first reads for up to
 * `rounds - 1` turns under the [reading] model: each turn's tool calls (up to [PER_TURN]) run side
 * by side through the registry, in the [ToolContext] of the caller's coroutine. When it is still
 * reading at the end, the [LoopWording.writeNow] note closes the reading. Then the main model
 * writes, streamed, without tools. Once the tool results pass [notesAt] characters, the oldest are
 * set aside for a short note, so the conversation stays in bounds.
 */
class ReadingAuthor(
    private val base: AiModels,
    private val notesAt: Int,
    private val reading: ModelChoice,
    private val wording: LoopWording,
) : Author {

    override suspend fun draft(
        request: AuthorRequest,
        onDelta: (String) -> Unit,
        onRead: (ToolRead) -> Unit,
        onCall: (ModelUse) -> Unit,
        onInternal: (String) -> Unit,
    ): String? {
        val models = CountedModels(base, onCall)
        val registry = ToolRegistry(if (request.investigates) request.tools else emptyList())
        val system = if (request.investigates) {
            request.system + "\n\n" + wording.guide(request.rounds, registry.tools.map { it.name }, request.playbook)
        } else {
            request.system
        }
        val messages = mutableListOf<ChatMessage>(SystemMessage.from(system), UserMessage.from(request.prompt))
        if (request.investigates && read(models, registry, messages, request.rounds - 1, onRead, onInternal)) {
            messages += UserMessage.from(wording.writeNow)
        }
        val written = models.stream(wording.writing, ChatRequest.builder().messages(messages).build(), onDelta)
        return written.aiMessage().text()
    }

    /** Runs up to [turns] reading turns; true when the model was still asking for reads at the end. */
    private suspend fun read(
        models: CountedModels,
        registry: ToolRegistry,
        messages: MutableList<ChatMessage>,
        turns: Int,
        onRead: (ToolRead) -> Unit,
        onInternal: (String) -> Unit,
    ): Boolean {
        val context = currentCoroutineContext()[ToolContext] ?: ToolContext("reading-" + UUID.randomUUID())
        val specs = registry.tools.map {
            ToolSpecification.builder().name(it.name).description(it.description).parameters(it.parameters).build()
        }
        repeat(turns) {
            val asked = ChatRequest.builder().messages(messages).toolSpecifications(specs).build()
            val reply = models.chat(wording.reading, asked, reading).aiMessage()
            reply.text()?.takeIf { it.isNotBlank() }?.let(onInternal)
            // A turn without reads ends the reading; the writer starts from what was read.
            if (!reply.hasToolExecutionRequests()) return false
            val calls = reply.toolExecutionRequests()
            val results = coroutineScope {
                calls.take(PER_TURN).map { call -> async { call to run(registry, call, context) } }.awaitAll()
            }
            val answers = results.map { (call, result) ->
                onRead(ToolRead(call.name(), call.arguments(), result.summary, result.outputs))
                ToolExecutionResultMessage.from(call, result.note?.let { result.text + "\nNote: " + it } ?: result.text)
            } + calls.drop(PER_TURN).map { ToolExecutionResultMessage.from(it, NOT_RUN) }
            setAside(messages, answers.sumOf { it.text().length })
            messages += reply
            messages += answers
        }
        return true
    }

    private suspend fun run(registry: ToolRegistry, call: ToolExecutionRequest, context: ToolContext): ToolResult {
        val tool = registry.find(call.name())
            ?: return ToolResult("There is no tool named ${call.name()}.", "No such tool")
        return try {
            tool.call(Json.mapper.readTree(call.arguments().ifBlank { "{}" }), context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ToolResult("The call failed: ${e.message}", "Failed")
        }
    }

    /** Sets the oldest tool results aside until they and the [coming] characters fit in [notesAt]. */
    private fun setAside(messages: MutableList<ChatMessage>, coming: Int) {
        var size = coming + messages.sumOf { (it as? ToolExecutionResultMessage)?.text()?.length ?: 0 }
        for (i in messages.indices) {
            if (size <= notesAt) return
            val old = messages[i] as? ToolExecutionResultMessage ?: continue
            if (old.text() == SET_ASIDE) continue
            size -= old.text().length - SET_ASIDE.length
            messages[i] = ToolExecutionResultMessage.from(old.id(), old.toolName(), SET_ASIDE)
        }
    }

    private companion object {
        /** The most tool calls one turn runs. */
        const val PER_TURN = 8

        const val NOT_RUN = "Not run: at most $PER_TURN calls a step. Ask again in the next step."

        const val SET_ASIDE = "(Read earlier, and set aside to keep the conversation short. Read it again if you need it.)"
    }
}
