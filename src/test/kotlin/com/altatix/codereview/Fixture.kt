package com.altatix.codereview

import com.altatix.ai.AiModels
import com.altatix.changes.ChangeManager
import com.altatix.client.Json
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.chat.response.StreamingHandle
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent

/**
 * A temporary repository `acme/widgets` on branch main, its bare remote, and a data folder; the
 * manager is built over them as the program's start builds it.
 */
class Fixture(val dir: Path) : AutoCloseable {
    val root: Path = Files.createDirectories(dir.resolve("widgets"))
    val bare: Path = dir.resolve("widgets.git")
    val data: Path = dir.resolve("data")
    val git: Git = Git.init().setDirectory(root.toFile()).setInitialBranch("main").call()
    /**
     * Closed in reverse, so a GitHub stub started later stops before the repository closes.
     */
    private val closing = mutableListOf<AutoCloseable>(git)

    init {
        Git.init().setBare(true).setDirectory(bare.toFile()).setInitialBranch("main").call().close()
        git.repository.config.apply {
            setString("user", null, "name", "Dev")
            setString("user", null, "email", "dev@example.com")
            setString("remote", "origin", "url", URL)
            // Without the fetch refspec, origin's branches would not map to refs/remotes/origin.
            setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*")
            // The token paths fetch and push by the GitHub URL: it names the local bare repository.
            setString("remote", URL, "url", bare.toString())
            save()
        }
    }

    /** Writes [files] (a null text deletes one) and commits them; the commit's sha. */
    fun commit(message: String, files: Map<String, String?>): String {
        write(files)
        git.add().addFilepattern(".").call()
        // The first add stages new and changed files; the update add stages deletions, which the
        // plain add leaves out.
        git.add().setUpdate(true).addFilepattern(".").call()
        return git.commit().setMessage(message).setAuthor(WHO).setCommitter(WHO).call().name
    }

    /** Writes [files] into the work tree without committing. */
    fun write(files: Map<String, String?>) = files.forEach { (path, text) ->
        val file = root.resolve(path)
        // A null text deletes the file; otherwise missing parent folders are created first.
        if (text == null) Files.deleteIfExists(file) else Files.createDirectories(file.parent).let { Files.writeString(file, text) }
    }

    /** Pushes [branch] to the bare remote and tracks it as origin's. */
    fun push(branch: String) {
        git.push().setRemote(bare.toString()).add(branch).call()
        // A push by path leaves refs/remotes/origin untouched, so the tracking ref is set by hand.
        git.repository.updateRef("refs/remotes/origin/$branch").apply { setNewObjectId(git.repository.resolve(branch)); forceUpdate() }
        git.repository.config.apply {
            setString("branch", branch, "remote", "origin")
            setString("branch", branch, "merge", "refs/heads/$branch")
            save()
        }
    }

    /** The manager as the start builds it, over [models] and the settings in [env]. */
    fun manager(models: AiModels = OFF, env: Map<String, String> = emptyMap()): DefaultCodeReviewManager {
        val workspace = WorkspaceManager(root)
        return DefaultCodeReviewManager.create(data, workspace, ChangeManager(workspace), models, null, env = env)
    }

    /** Starts the GitHub stand-in seeded with [seed]; the settings that point the manager at it. */
    fun github(seed: Map<String, Any?>): Map<String, String> {
        val file = Files.writeString(dir.resolve("seed.json"), Json.write(seed))
        // Port 0 lets the stub choose a free port. The stub runs on python3 from the PATH, and its
        // errors are discarded.
        val process = ProcessBuilder("python3", STUBS.resolve("github_server.py").toString(), "--seed", file.toString(), "--port", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Close waits up to five seconds for the stub to end.
        closing += AutoCloseable { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) }
        // The stub's first line on standard output is the port it listens on.
        val port = process.inputStream.bufferedReader().readLine()
        return mapOf("WTFCODE_GITHUB_API" to "http://127.0.0.1:$port", "GH_TOKEN" to "t-alice")
    }

    override fun close() = closing.reversed().forEach { it.close() }

    /**
     * A model that answers from [replies] in order: a string is the text, a [ToolExecutionRequest]
     * list asks for tools. [asked] keeps every request.
     */
    class Model(vararg replies: Any) {
        private val left = ArrayDeque(replies.toList())
        val asked = mutableListOf<ChatRequest>()

        /**
         * The chat and streaming models share the deque and the asked list, and may be called on
         * different threads.
         */
        @Synchronized
        private fun next(request: ChatRequest): AiMessage {
            asked += request
            @Suppress("UNCHECKED_CAST")
            return when (val reply = left.removeFirstOrNull() ?: error("The model has no reply left.")) {
                is String -> AiMessage.from(reply)
                else -> AiMessage.from(reply as List<ToolExecutionRequest>)
            }
        }

        private val chat = object : ChatModel {
            override fun doChat(request: ChatRequest): ChatResponse = ChatResponse.builder().aiMessage(next(request)).build()
        }

        private val streaming = object : StreamingChatModel, StreamingHandle {
            override fun doChat(request: ChatRequest, handler: StreamingChatResponseHandler) {
                // A missing reply is reported through onError rather than thrown out of doChat.
                val message = runCatching { next(request) }.getOrElse { return handler.onError(it) }
                // A reply with only tool calls has no text and streams no pieces.
                message.text()?.chunked(16)?.forEach { handler.onPartialResponse(PartialResponse(it), PartialResponseContext(this)) }
                handler.onCompleteResponse(ChatResponse.builder().aiMessage(message).build())
            }

            override fun cancel() {}

            override fun isCancelled() = false
        }

        /** These replies as the models of the program. */
        fun models() = AiModels(AiModels.Settings(true, "test", "test-model"), chat, streaming)
    }

    companion object {
        const val URL = "https://github.com/acme/widgets.git"
        /**
         * AI is off and there are no models, so the AI paths answer AI_OFF.
         */
        val OFF = AiModels(AiModels.Settings(false, "", ""), null)
        /**
         * Resolved against the working directory the tests run in.
         */
        val STUBS: Path = Path.of("stubs").toAbsolutePath()
        private val WHO = PersonIdent("Dev", "dev@example.com")

        /** A tool call the model asks for. */
        fun call(name: String, arguments: String): List<ToolExecutionRequest> =
            listOf(ToolExecutionRequest.builder().id("call-$name").name(name).arguments(arguments).build())
    }
}
