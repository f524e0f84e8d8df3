/*
 * Commits and pushes in the open workspace's Git repository, reports the working state shown
 * before that, and asks the configured model for a commit message. Each public call opens a
 * GitWriter on the workspace root and closes it before returning. commit and push first check the
 * review's open concerns through requireAcknowledged, then write. Both of them, and the commit
 * message's prompt, work from the same status and diff data the review uses. After a successful
 * push, the pushed callback runs.
 */
package com.altatix.codereview.commit

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.changes.ChangeManager
import com.altatix.client.request.CommitRequest
import com.altatix.client.request.PushRequest
import com.altatix.client.response.CommitMessageResponse
import com.altatix.client.response.CommitResultResponse
import com.altatix.client.response.CommitStatusResponse
import com.altatix.client.response.WorkingFileResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.diff.Hunks
import com.altatix.codereview.diff.ReviewRanges
import com.altatix.codereview.git.GitWriter
import com.altatix.codereview.github.GitHubRepo
import com.altatix.codereview.github.GitHubTokens
import com.altatix.workspace.WorkspaceManager

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The real [CommitFlow]: Git writes on top of [GitWriter], the message from the configured model, the push
 * authenticated by [GitHubTokens][com.altatix.codereview.github.GitHubTokens].
 *
 * One [Mutex] serialises the writes, so a commit and a push never run at the same time.
 */
class CommitService(
    private val workspace: WorkspaceManager,
    private val review: ChangeManager,
    private val models: AiModels,
    private val ranges: ReviewRanges,
    private val tokens: GitHubTokens,
    private val concerns: OpenConcerns,
    private val pushed: () -> Unit = {},
) : CommitFlow {
    // Only commit and push take this lock. commitStatus and commitMessage read without it, so they
    // can run during a write.
    private val writing = Mutex()

    // Reports available = false, without throwing, when no folder is open or GitWriter.open finds
    // no repository.
    override suspend fun commitStatus(base: String?, head: String?): CommitStatusResponse =
        withContext(Dispatchers.IO) {
            val root = workspace.root ?: return@withContext CommitStatusResponse(available = false)
            val writer = GitWriter.open(root)
            if (writer == null) CommitStatusResponse(available = false)
            else writer.use { git -> status(git, root, base, head) }
        }

    // Also used by commit and push after they write, so the returned status already reflects the
    // new commit or push.
    private suspend fun status(git: GitWriter, root: Path, base: String?, head: String?): CommitStatusResponse {
        val target = git.target()
        val (ahead, behind) = git.aheadBehind()

        val repo = GitHubRepo.parse(target?.url)
        val token = repo?.let { tokens.resolve(it.host) }
        // The first matching case wins. A URL that GitHubRepo parses but has no token falls
        // through: for example, an https remote with no token gives the "needs a GitHub token"
        // text. Any other URL is described as SSH.
        val pushVia = when {
            target == null -> null
            repo != null && token != null -> "HTTPS to ${repo.host} with the GitHub token from ${token.source}"
            target.url?.startsWith("http") == true ->
                "HTTPS to ${target.url} (needs a GitHub token to authenticate)"
            else -> "SSH to ${target.url} with your keys in ~/.ssh and ssh-agent"
        }

        // Open concerns are looked up only when both base and head are given, matching the rule in
        // requireAcknowledged.
        return CommitStatusResponse(
            available = true,
            branch = git.branch(),
            upstream = target?.let { "${it.remote}/${it.remoteBranch}" },
            remote = target?.remote,
            remoteUrl = target?.url,
            ahead = ahead,
            behind = behind,
            files = git.status().map { WorkingFileResponse(it.path, it.status, it.staged) },
            openConcerns = if (base != null && head != null) concerns.of(root.toString(), base, head) else emptyList(),
            defaultAuthor = git.author(),
            commitBlocked = git.commitBlocked(),
            pushVia = pushVia,
            pushBlocked = when {
                // Checked in this order, so a detached HEAD hides the other reasons. Being ahead
                // never blocks; only behind > 0 does. Behind = 1 reads "1 commit", and 3 reads "3
                // commits".
                git.branch() == null -> "HEAD is detached: there is no branch to push."
                target == null -> "This repository has no remote."
                behind > 0 ->
                    "${target.remote}/${target.remoteBranch} has $behind commit${if (behind == 1) "" else "s"} " +
                        "this branch does not. Pull in your terminal first; the app never forces a push."
                else -> null
            },
        )
    }

    override suspend fun commitMessage(paths: List<String>): CommitMessageResponse =
        withContext(Dispatchers.IO) {
            // This check runs before the paths check, so an empty list with AI off reports AI_OFF.
            if (!models.settings.available)
                throw AiFailure(
                    code = "AI_OFF",
                    message = "AI is off. Choose a model provider in the app's AI settings.",
                )
            if (paths.isEmpty()) throw CodeReviewException("COMMIT_NOTHING", "Pick at least one file first.")

            // The same diffs the review shows, matched up by the same code. The model writes the
            // message from these bytes.
            val r = review.peek("HEAD", "WORKTREE")
            // Only the requested paths are diffed. Passing them as a set means repeated paths
            // count once.
            val diffs = ranges.diffs("HEAD", "WORKTREE", r, paths.toSet())

            val prompt = buildString {
                appendLine("Files in this commit: ${paths.joinToString()}")
                appendLine()
                // Counts only the rendered hunk text, not the headers. Each file gets what is left
                // of the budget: if the first file renders 30,000 characters, the next is offered
                // 10,000.
                var used = 0
                diffs.values.forEach { file ->
                    appendLine("### ${file.path} (${file.status})")
                    val text = Hunks.render(file.hunks, file.base, file.head, DIFF_BUDGET - used)
                    used += text.length
                    append(text)
                }
            }

            // The empty callback ignores streamed pieces; only the finished reply is read.
            val reply = models.stream(
                purpose = "commit-message",
                request = ChatRequest.builder()
                    .messages(SystemMessage.from(CommitPrompts.COMMIT_SYSTEM), UserMessage.from(prompt))
                    .build(),
            ) { }
            // Trims, drops one leading and one trailing ``` fence if present, and trims again.
            val message = reply.aiMessage().text().orEmpty().trim().removePrefix("```").removeSuffix("```").trim()
            if (message.isBlank())
                // This error is reported with status 502.
                throw CodeReviewException("COMMIT_MESSAGE_EMPTY", "The model wrote no message. Try again, or write it yourself.", 502)
            CommitMessageResponse(message)
        }

    override suspend fun commit(request: CommitRequest): CommitResultResponse =
        writing.withLock {
            withContext(Dispatchers.IO) {
                val root = workspace.root ?: throw CodeReviewException("NO_WORKSPACE", "Open a folder first.")
                val writer = GitWriter.open(root)
                    ?: throw CodeReviewException("NO_REPOSITORY", "This folder is not in a Git repository.")

                // Concerns are checked before anything is written, so a refused request leaves the
                // repository untouched.
                writer.use { git ->
                    requireAcknowledged(root, request.base, request.head, request.acknowledged)

                    val sha = git.commit(request.paths, request.message)
                    var pushedTo: String? = null
                    var pushFailed: String? = null
                    // Only CodeReviewException is turned into pushError. Any other failure still
                    // propagates, after the commit has already been made.
                    if (request.push) {
                        try {
                            pushedTo = pushNow(git)
                        } catch (e: CodeReviewException) {
                            // A failed push does not undo the commit: the commit is real, only the upload failed.
                            pushFailed = e.message
                        }
                    }

                    // The first line of the message becomes the summary. An empty message still
                    // yields one empty line, so first() finds a line.
                    CommitResultResponse(
                        sha = sha,
                        summary = request.message.lineSequence().first(),
                        pushed = pushedTo != null,
                        pushedTo = pushedTo,
                        pushError = pushFailed,
                        status = status(git, root, request.base, request.head),
                    )
                }
            }
        }

    override suspend fun push(request: PushRequest): CommitResultResponse =
        writing.withLock {
            withContext(Dispatchers.IO) {
                val root = workspace.root ?: throw CodeReviewException("NO_WORKSPACE", "Open a folder first.")
                val writer = GitWriter.open(root)
                    ?: throw CodeReviewException("NO_REPOSITORY", "This folder is not in a Git repository.")

                writer.use { git ->
                    requireAcknowledged(root, request.base, request.head, request.acknowledged)
                    // Unlike in commit, a failed push here propagates to the caller. The sha
                    // reported is the current HEAD.
                    val to = pushNow(git)
                    CommitResultResponse(
                        sha = git.head(),
                        summary = null,
                        pushed = true,
                        pushedTo = to,
                        pushError = null,
                        status = status(git, root, request.base, request.head),
                    )
                }
            }
        }

    // When the remote URL does not parse as a GitHub repository, git.push gets a null repo and a
    // null token. The pushed callback runs only if git.push returns without throwing.
    private fun pushNow(git: GitWriter): String {
        val target = git.target()
        val repo = GitHubRepo.parse(target?.url)
        val token = repo?.let { tokens.resolve(it.host) }
        val result = git.push(repo, token?.value)
        pushed()
        return result
    }

    /** Refuses a commit or push while the review has open concerns, unless the request acknowledges them. */
    private suspend fun requireAcknowledged(root: Path, base: String?, head: String?, acknowledged: Boolean) {
        // Skipped when the caller acknowledges, or when either bound of the review range is
        // missing.
        if (acknowledged || base == null || head == null) return
        val open = concerns.of(root.toString(), base, head)
        if (open.isNotEmpty())
            // Reported with status 409, so the caller can confirm and resend with acknowledged
            // set.
            throw CodeReviewException(
                code = "CONCERNS_OPEN",
                message = "The review has ${open.size} open concern${if (open.size == 1) "" else "s"}. " +
                    "Look at them, then confirm to go ahead.",
                status = 409,
            )
    }

    private companion object {
        /**
         * A character budget for the diff text in the commit message prompt, compared against the
         * rendered text's length.
         */
        const val DIFF_BUDGET = 40_000
    }
}
