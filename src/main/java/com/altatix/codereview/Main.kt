/*
 * Runs the review tool as a line-by-line command loop over standard input. main wires the
 * workspace, change manager, models and history cache into one DefaultCodeReviewManager, and it
 * shares the manager's host with DeliveryRetros and a CacheRegistry. Each input line is split into
 * words plus an optional JSON tail and handed to a fresh Commands. Commands maps "capability
 * method" to one call on the manager or the retros. A plain answer is printed at once, while a
 * Flow is printed element by element from a background scope. Failures become "error" lines, and
 * the loop goes on until input ends.
 */
package com.altatix.codereview

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.changes.ChangeManager
import com.altatix.client.Json
import com.altatix.client.request.CommitRequest
import com.altatix.client.request.CreatePullRequestRequest
import com.altatix.client.request.CustomRuleDraftRequest
import com.altatix.client.request.CustomRuleRequest
import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.DraftCommentUpdateRequest
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.request.DraftSummaryRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.client.request.PushRequest
import com.altatix.client.request.ReviewRuleRequest
import com.altatix.client.request.RuleProfileRequest
import com.altatix.client.response.DraftLogLine
import com.altatix.codereview.github.PullRequestQuery
import com.altatix.codereview.github.retro.DeliveryRetros
import com.altatix.git.GitHistoryCache
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import tools.jackson.core.JacksonException

/**
 * The program's start: reviews the folder given as the first argument (the current folder when
 * there is none), keeping its data in `WTFCODE_DATA` (`~/.wtfcode` when unset). Reads one command a
 * line from standard input, `<capability> <method> [arguments]`, and prints each answer as JSON.
 */
fun main(args: Array<String>) = runBlocking {
    // The environment is read once and passed both to AiModels and to the manager, so both see the
    // same settings.
    val env = System.getenv()
    val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    val data = Path.of(env["WTFCODE_DATA"] ?: "${System.getProperty("user.home")}/.wtfcode")
    val workspace = WorkspaceManager(folder)
    val review = ChangeManager(workspace)
    val models = AiModels.fromEnv(env)
    val histories = GitHistoryCache()
    val manager = DefaultCodeReviewManager.create(data, workspace, review, models, null, env = env, map = { ProjectMapFacts.of(workspace) }, histories = { histories })
    // A SupervisorJob keeps one failing streamed Flow from cancelling the other streams or the
    // scope itself.
    val background = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Retros fetch a week through the same host the commands use, asking for the week ending at
    // end that spans days.
    val retros = DeliveryRetros({ end, days -> manager.host.week(end, days)!! }, models, background, root = { workspace.root?.toString() })
    val registry = CacheRegistry()
    // The manager's caches are backed by the data folder's cache directory; the retros register
    // into the same registry without a disk cache of their own.
    manager.registerCaches(registry, DiskCache(data.resolve("cache")))
    retros.registerCaches(registry)

    while (true) {
        // The blocking read runs on the IO dispatcher; a null (end of input) ends the loop.
        val line = withContext(Dispatchers.IO) { readlnOrNull() } ?: break
        if (line.isBlank()) continue
        // Everything from the first '{' or '[' on is the JSON argument. For example, "drafts post
        // {\"x\":1}" gives the words drafts and post and the JSON {"x":1}. A bracket inside a
        // plain word also starts the JSON there.
        val json = line.indexOfFirst { it == '{' || it == '[' }.takeIf { it >= 0 }?.let { line.substring(it) }
        // Leading and trailing blanks are trimmed first, so the split yields no empty first or
        // last word.
        val words = (if (json == null) line else line.substringBefore(json)).trim().split(Regex("\\s+"))
        try {
            val answer = Commands(manager, retros, words, json).run()
            // A Flow is collected on the background scope, so the loop reads the next command
            // meanwhile, and the flow's lines may interleave with later answers.
            if (answer is Flow<*>) background.launch { answer.collect { println(Json.write(it)) } } else println(Json.write(answer))
        } catch (e: CodeReviewException) {
            // Typed failures print their own code; both this and the AiFailure branch share one
            // output shape.
            println("error ${e.code}: ${e.message}")
        } catch (e: AiFailure) {
            println("error ${e.code}: ${e.message}")
        } catch (e: Exception) {
            // Any other exception prints its message, or its class name when it has none, and the
            // loop keeps running.
            println("error: ${e.message ?: e::class.simpleName}")
        }
    }
    // Streams still running when input ends are cancelled here, so runBlocking can return.
    background.cancel()
}

/** One typed command: `words` are the capability, the method and its positional arguments; `-` stands for none. */
private class Commands(
    private val manager: DefaultCodeReviewManager,
    private val retros: DeliveryRetros,
    private val words: List<String>,
    private val json: String?,
) {
    /**
     * Word 0 is the capability, word 1 the method and words from 2 the arguments. A "-" reads as
     * absent, so a later argument can be given while an earlier one is skipped.
     */
    private fun word(i: Int): String? = words.getOrNull(i)?.takeUnless { it == "-" }

    /**
     * Arguments are numbered from 1 in messages, so word 2 is reported as argument 1.
     */
    private fun text(i: Int): String = word(i) ?: throw CodeReviewException("COMMAND", "Argument ${i - 1} is missing.")

    /**
     * A missing word fails with the "missing" message from text before the number check runs.
     */
    private fun int(i: Int): Int = text(i).toIntOrNull() ?: throw CodeReviewException("COMMAND", "Argument ${i - 1} must be a number.")

    /**
     * Only the exact word "true" is true; a missing word, "-" or "yes" all give false.
     */
    private fun flag(i: Int): Boolean = word(i) == "true"

    /**
     * A missing word or "-" gives null; any other word must parse as an ISO date, such as
     * 2024-03-09.
     */
    private fun date(i: Int): LocalDate? = word(i)?.let {
        runCatching { LocalDate.parse(it) }.getOrElse { throw CodeReviewException("COMMAND", "Argument ${i - 1} must be a date, YYYY-MM-DD.") }
    }

    /**
     * The single JSON tail of the line is read into T, and a command that needs one fails with
     * COMMAND when there is none.
     */
    private inline fun <reified T> body(): T = try {
        Json.mapper.readValue(json ?: throw CodeReviewException("COMMAND", "This command takes a JSON argument."), T::class.java)
    } catch (e: JacksonException) {
        throw CodeReviewException("COMMAND", e.originalMessage)
    }

    /**
     * Each call reads its arguments lazily through word, text, int, flag and date, so a bad
     * argument fails only when its branch runs.
     */
    suspend fun run(): Any? {
        val host = manager.host
        val drafts = manager.drafts
        val briefing = manager.briefing
        // A missing capability or method turns into the text "null", so the key falls to the else
        // branch. Where days are optional (host week, retros), an absent or "-" word 3 gives 7.
        // "drafts tested" reads its log lines only when a JSON tail is present.
        return when ("${word(0)} ${word(1)}") {
            "host github" -> host.github()
            "host startLogin" -> host.startLogin(word(2))
            "host loginStatus" -> host.loginStatus()
            "host loginChanges" -> host.loginChanges()
            "host cancelLogin" -> host.cancelLogin()
            "host logout" -> host.logout()
            "host pulls" -> host.pulls(PullRequestQuery.of(word(2), word(3), word(4), word(5), word(6)), flag(7))
            "host fetchPull" -> host.fetchPull(int(2), word(3))
            "host createPull" -> host.createPull(body<CreatePullRequestRequest>())
            "host pullDescription" -> host.pullDescription(int(2), word(3))
            "host week" -> host.week(date(2), word(3)?.let { int(3) } ?: 7, flag(4), word(5))
            "host weekChanges" -> host.weekChanges()
            "host synced" -> host.synced()
            "drafts draft" -> drafts.draft(text(2), text(3))
            "drafts follow" -> drafts.follow(text(2), text(3))
            "drafts options" -> drafts.options(word(2), word(3))
            "drafts history" -> drafts.history(text(2), text(3))
            "drafts historyItem" -> drafts.historyItem(text(2), text(3), text(4))
            "drafts restore" -> drafts.restore(text(2), text(3), text(4))
            "drafts startDraft" -> drafts.startDraft(body<DraftReviewRequest>())
            "drafts cancelDraft" -> drafts.cancelDraft(text(2), text(3))
            "drafts clear" -> drafts.clear(text(2), text(3))
            "drafts deleteHistory" -> drafts.deleteHistory(text(2), text(3), text(4))
            "drafts updateComment" -> drafts.updateComment(body<DraftCommentUpdateRequest>())
            "drafts addComment" -> drafts.addComment(body<DraftCommentAddRequest>())
            "drafts deleteComment" -> drafts.deleteComment(text(2), text(3), text(4))
            "drafts updateDraft" -> drafts.updateDraft(body<DraftSummaryRequest>())
            "drafts post" -> drafts.post(body<PostReviewRequest>())
            "drafts reviewed" -> drafts.reviewed()
            "drafts runs" -> drafts.runs(text(2), text(3))
            "drafts run" -> drafts.run(text(2), text(3), text(4))
            "drafts deleteRun" -> drafts.deleteRun(text(2), text(3), text(4))
            "drafts tested" -> drafts.tested(text(2), text(3), text(4), json?.let { body<Array<DraftLogLine>>().toList() }.orEmpty())
            "briefing briefing" -> briefing.briefing(text(2), text(3))
            "briefing sneak" -> briefing.sneak(text(2), text(3))
            "briefing overviewSteps" -> briefing.overviewSteps(text(2), text(3))
            "briefing briefingCaptions" -> briefing.briefingCaptions(text(2), text(3))
            "briefing changeDiagram" -> briefing.changeDiagram(text(2), text(3), text(4), word(5).orEmpty())
            "briefing diagramMarkdown" -> briefing.diagramMarkdown(text(2), text(3), text(4), word(5).orEmpty())
            "analysis analysis" -> manager.analysis.analysis(text(2), text(3))
            "analysis triage" -> manager.analysis.triage(text(2), text(3))
            "presentation presentation" -> manager.presentation.presentation(text(2), text(3))
            "rules rules" -> manager.rules.rules()
            "rules saveRule" -> manager.rules.saveRule(body<ReviewRuleRequest>())
            "rules deleteRule" -> manager.rules.deleteRule(text(2))
            "tuning repoRules" -> manager.tuning.repoRules()
            "tuning proposeProfile" -> manager.tuning.proposeProfile()
            "tuning approveProfile" -> manager.tuning.approveProfile(body<RuleProfileRequest>())
            "tuning clearProfile" -> manager.tuning.clearProfile()
            "tuning draftRule" -> manager.tuning.draftRule(body<CustomRuleDraftRequest>())
            "tuning saveCustomRule" -> manager.tuning.saveCustomRule(body<CustomRuleRequest>())
            "tuning deleteCustomRule" -> manager.tuning.deleteCustomRule(text(2))
            "commits commitStatus" -> manager.commits.commitStatus(word(2), word(3))
            "commits commitMessage" -> manager.commits.commitMessage(words.drop(2))
            "commits commit" -> manager.commits.commit(body<CommitRequest>())
            "commits push" -> manager.commits.push(body<PushRequest>())
            "retros retro" -> retros.retro(date(2), word(3)?.let { int(3) } ?: 7)
            "retros write" -> retros.write(date(2), word(3)?.let { int(3) } ?: 7, words.drop(4))
            else -> throw CodeReviewException("COMMAND", "No such command: ${words.take(2).joinToString(" ")}.")
        }
    }
}
