/*
 * Tests ReadingAuthor's read-then-write loop with fakes. Reader is a chat model that plays back
 * scripted replies. Writer streams a fixed text. ReadLine is a tool that records the session of
 * each call. The first test follows tool calls through the reading rounds, the note added to a
 * tool result, the model chosen for each turn and the final write. The second shows reading
 * stopping early and older tool results being set aside.
 */
package com.altatix.ai.agent

import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelUse
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolOutput
import com.altatix.chatagent.ToolResult
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.chat.response.StreamingHandle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

class ReadingAuthorTest {
    /** Answers each reading turn with the next of [replies]. */
    private class Reader(vararg replies: AiMessage) : ChatModel {
        val asked = mutableListOf<ChatRequest>()
        /**
         * removeFirst throws once the replies run out, so an extra reading turn fails the test.
         */
        private val left = ArrayDeque(replies.toList())
        override fun doChat(request: ChatRequest): ChatResponse =
            ChatResponse.builder().aiMessage(left.removeFirst()).build().also { asked += request }
    }

    /** Streams [text] in pieces of four characters. */
    private class Writer(val text: String) : StreamingChatModel, StreamingHandle {
        var asked: ChatRequest? = null
        override fun doChat(request: ChatRequest, handler: StreamingChatResponseHandler) {
            asked = request
            text.chunked(4).forEach { handler.onPartialResponse(PartialResponse(it), PartialResponseContext(this)) }
            handler.onCompleteResponse(ChatResponse.builder().aiMessage(AiMessage.from(text)).build())
        }
        override fun cancel() {}
        override fun isCancelled() = false
    }

    /** Reads one line of a file; keeps the session of each call. */
    private class ReadLine : AiTool {
        /**
         * Holds the ToolContext id of each call, to show that the coroutine's context reaches the
         * tool.
         */
        val sessions = mutableListOf<String>()
        override val name = "read_code"
        override val title = "Reading code"
        override val description = "One line of a file."
        override val parameters: JsonObjectSchema =
            JsonObjectSchema.builder().addStringProperty("path").addIntegerProperty("line").build()
        override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
            sessions += context.id
            val line = args.get("line").asInt()
            return ToolResult("h$line: val x = $line", "1 line", "ask for more lines if needed",
                listOf(ToolOutput("locations", listOf(line))))
        }
    }

    private val wording = LoopWording("reading", "writing", "WRITE NOW", { rounds, tools, _ -> "Guide: $rounds $tools" })
    private val models = { reader: Reader, writer: Writer ->
        AiModels(AiModels.Settings(true, "test", "main", lightModel = "light"), reader, writer)
    }

    private fun ask(id: String, line: Int) =
        ToolExecutionRequest.builder().id(id).name("read_code").arguments("""{"path":"a.kt","line":$line}""").build()

    @Test
    fun `reads through the tools for its rounds, then writes after the note`() = runBlocking {
        val tool = ReadLine()
        // The first reply has text and two tool calls; the second has one. Together they give
        // three reads in two reading turns.
        val reader = Reader(AiMessage.from("Looking.", listOf(ask("c1", 3), ask("c2", 7))), AiMessage.from(ask("c3", 9)))
        val writer = Writer("""{"summary":"ok"}""")
        val reads = mutableListOf<ToolRead>()
        val uses = mutableListOf<ModelUse>()
        val said = mutableListOf<String>()
        val streamed = StringBuilder()
        val text = withContext(ToolContext("review-1")) {
            // ModelChoice("light", "low") sends the reading turns to the light model; the writer
            // still uses "main".
            ReadingAuthor(models(reader, writer), 40000, ModelChoice("light", "low"), wording).draft(
                AuthorRequest("System.", "Review this.", rounds = 3, tools = listOf(tool)),
                { streamed.append(it) }, reads::add, uses::add, said::add,
            )
        }
        assertEquals("""{"summary":"ok"}""", text)
        assertEquals(text, streamed.toString())
        assertEquals(listOf("Looking."), said)
        assertEquals(listOf("light", "light"), reader.asked.map { it.modelName() })
        assertEquals("System.\n\nGuide: 3 [read_code]", (reader.asked[0].messages()[0] as SystemMessage).text())
        assertEquals(listOf("read_code"), reader.asked[0].toolSpecifications().map { it.name() })
        assertEquals(listOf(3, 7, 9), reads.map { (it.outputs.single().value as List<*>).single() })
        assertEquals(listOf("1 line", "1 line", "1 line"), reads.map { it.said })
        assertEquals(List(3) { "review-1" }, tool.sessions)
        // The second request carries the results of the first turn's calls; the first of them is
        // checked.
        val result = reader.asked[1].messages().filterIsInstance<ToolExecutionResultMessage>().first()
        assertEquals("h3: val x = 3\nNote: ask for more lines if needed", result.text())
        val written = writer.asked!!
        assertEquals("main", written.modelName())
        // The writer gets no tools, and its request ends with the WRITE NOW wording.
        assertEquals(emptyList(), written.toolSpecifications())
        assertEquals("WRITE NOW", (written.messages().last() as UserMessage).singleText())
        assertEquals(listOf("reading", "reading", "writing"), uses.map { it.purpose })
    }

    @Test
    fun `a turn without reads ends the reading, and old results are set aside past notesAt`() = runBlocking<Unit> {
        // Two turns with reads, then a text-only turn: reading ends at three turns though rounds
        // is 6.
        val reader = Reader(AiMessage.from(ask("c1", 1)), AiMessage.from(ask("c2", 2)), AiMessage.from("Enough."))
        val writer = Writer("{}")
        ReadingAuthor(models(reader, writer), 20, ModelChoice(null), wording).draft(
            AuthorRequest("System.", "Review this.", rounds = 6, tools = listOf(ReadLine())), {}, {}, {}, {},
        )
        // With ModelChoice(null), reading turns use the main model.
        assertEquals(listOf("main", "main", "main"), reader.asked.map { it.modelName() })
        val results = writer.asked!!.messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }
        // With 20 in place of 40000, the older of the two tool results reaches the writer as a
        // "(Read earlier" text, while the latest stays whole.
        assertEquals(listOf(true, false), results.map { it.startsWith("(Read earlier") })
        // When reading ends on its own, the writer's request ends with the last tool result, with
        // no WRITE NOW message after it.
        assertIs<ToolExecutionResultMessage>(writer.asked!!.messages().last())
    }
}
