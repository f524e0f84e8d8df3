/*
 * Answers a git_history tool call by reading the open folder's Git repository. `call` checks the
 * arguments, opens the repository and, off the caller's thread, hands off to `blame` when a start
 * line is given and to `log` when not. Both build their commit texts through `describe`. Only the
 * blame answer also carries a "locations" output with the shown line range.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolOutput
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.client.response.CodeLocation
import com.altatix.git.GitRepository
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.eclipse.jgit.api.BlameCommand
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import tools.jackson.databind.JsonNode

/**
 * Why lines are as they are: git blame of a file's lines in the open folder [root] gives (null
 * when none is open), and the messages of the commits that wrote them; for a whole file, its
 * latest commits.
 */
class GitHistoryTool(private val root: () -> Path?) : AgentTool {

    override val name = "git_history"
    override val title = "Reading the history"
    override val description =
        "The commits that wrote lines of a file (git blame), with their authors, dates and messages: " +
        "the message may say why a line is there. Without lines, the file's latest commits."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("path", "The file, relative to the open folder.")
            .addIntegerProperty("start_line", "The first line (on disk), from 1.")
            .addIntegerProperty("end_line", "The last line; start_line when left out.")
            .required("path")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val folder = root() ?: throw IllegalStateException("No folder is open.")
        // Slashes are trimmed from both ends, so "/src/a.kt" and "src/a.kt" name the same file.
        val path = text(args, "path")?.trim('/') ?: throw IllegalArgumentException("Give the file's path.")
        val from = int(args, "start_line")
        // A missing end_line takes the start line, so one line is blamed; with neither given, both
        // stay null.
        val to = int(args, "end_line") ?: from
        // JGit blocks on disk reads, so the work runs on the IO pool; a cancelled call interrupts
        // that thread.
        return runInterruptible(Dispatchers.IO) {
            // Opened from the file's folder, so that a repository nested in the open folder is found.
            val git = GitRepository.shared(folder, path.substringBeforeLast('/', ""))
                ?: GitRepository.shared(folder)
                ?: throw IllegalStateException("The open folder is not in a Git repository.")
            // `use` closes the repository handle once the result is built, or when it fails.
            git.use {
                // `tracked` is the name passed to blame and log; `path` is kept for the texts the
                // user sees.
                val tracked = it.tracked(path) ?: throw IllegalArgumentException("$path is not in the repository.")
                if (from == null) log(it.repository, path, tracked) else blame(it.repository, path, tracked, from, to ?: from)
            }
        }
    }

    private fun blame(repository: Repository, path: String, tracked: String, from: Int, to: Int): ToolResult {
        val blame = BlameCommand(repository).setFilePath(tracked).setFollowFileRenames(true).call()
            ?: throw IllegalArgumentException("Git has no history of $path.")
        val size = blame.resultContents.size()
        require(from in 1..size) { "$path has $size lines." }
        // Clamps the range: an end before the start gives the start, and no more than the file's
        // lines or MAX_LINES are shown. Example: from 10, to 200, 150 lines gives min(200, 150,
        // 89) = 89.
        val last = minOf(maxOf(to, from), size, from + MAX_LINES - 1)
        // computeRange takes a 0-based start and an end it excludes, so (from - 1, last) covers
        // the 1-based lines from..last.
        blame.computeRange(from - 1, last)
        // Commits keep the order of their first blamed line, each with the lines it wrote.
        val commits = LinkedHashMap<ObjectId, MutableList<Int>>()
        val lines = (from..last).joinToString("\n") { line ->
            val commit = blame.getSourceCommit(line - 1)
            // A null commit is a line not yet committed; it is shown but not counted.
            commit?.let { commits.getOrPut(it.id) { mutableListOf() } += line }
            "h$line ${commit?.name?.take(8) ?: "(not committed)"} ${blame.resultContents.getString(line - 1).take(200)}"
        }
        // One RevWalk parses every commit and is closed afterwards.
        val messages = RevWalk(repository).use { walk ->
            commits.entries.joinToString("\n\n") { (id, at) -> describe(walk.parseCommit(id)) + "\n(wrote ${at.joinToString()})" }
        }
        return ToolResult(
            text = "$path, lines $from-$last:\n$lines\n\n${messages.ifEmpty { "No line here is committed yet." }}",
            summary = "${commits.size} commits",
            outputs = listOf(ToolOutput("locations", listOf(CodeLocation(path, from, last)))),
        )
    }

    private fun log(repository: Repository, path: String, tracked: String): ToolResult {
        // At most MAX_COMMITS commits that touch the file, newest first.
        val commits = Git.wrap(repository).log().addPath(tracked).setMaxCount(MAX_COMMITS).call().toList()
        if (commits.isEmpty()) return ToolResult("No commit touches $path.", "No history")
        return ToolResult(
            text = commits.joinToString("\n\n", "The latest commits of $path:\n") { describe(it) },
            summary = "${commits.size} commits",
        )
    }

    /** A commit's short sha, author, day and message. */
    private fun describe(commit: RevCommit): String {
        // commitTime counts seconds; the first ten characters of the ISO instant are the day in
        // UTC.
        val day = Instant.ofEpochSecond(commit.commitTime.toLong()).toString().take(10)
        // Messages longer than MAX_MESSAGE characters are cut and end in " …".
        val message = commit.fullMessage.trim().let { if (it.length > MAX_MESSAGE) it.take(MAX_MESSAGE) + " …" else it }
        return "${commit.name.take(8)} ${commit.authorIdent.name}, $day:\n${message.prependIndent("    ")}"
    }

    private companion object {
        const val MAX_LINES = 80
        const val MAX_COMMITS = 10
        const val MAX_MESSAGE = 800
    }
}
