/*
 * Checks the refusals of the GitHub host and of review posting, each by its error code and HTTP
 * status through refused(). Repositories and the GitHub service are set up by widgets() from
 * GitHubTest.kt. Its returned settings are edited per test to remove or replace GH_TOKEN. Posting
 * tests reuse range(), which must be read before any later commit so that it names the head being
 * reviewed.
 */
package com.altatix.codereview.github

import com.altatix.client.request.CreatePullRequestRequest
import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.Fixture
import java.nio.file.Path
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class GitHubRulesTest {
    @TempDir
    lateinit var dir: Path

    /** Asserts that [call] is refused with [code] and [status]. */
    private fun refused(code: String, status: Int = 400, call: suspend () -> Any?) {
        // runBlocking lets one helper wrap both suspend service calls and plain constructors. An
        // exception of any other type fails the test.
        val e = assertFailsWith<CodeReviewException> { runBlocking { call() } }
        // Code and status are compared as one pair so a failure shows both, with the exception's
        // message as the failure text.
        assertEquals(code to status, e.code to e.status, e.message)
    }

    @Test
    fun `without a working token the status says so and listing is refused`() = Fixture(dir).use { f ->
        val env = f.widgets()
        // The signed-out host still reports a status with a note, but listing pull requests is
        // refused with 401.
        val signedOut = f.manager(env = env - "GH_TOKEN").host
        assertEquals("Not signed in to GitHub.", runBlocking { signedOut.github()!!.note })
        refused("GITHUB_NOT_CONNECTED", 401) { signedOut.pulls() }
        // A token that matches no seeded user is a different case from having no token, with its
        // own code.
        val stale = f.manager(env = env + ("GH_TOKEN" to "t-gone")).host
        assertEquals(false, runBlocking { stale.github()!!.signedIn })
        refused("GITHUB_AUTH", 401) { stale.pulls() }
    }

    @Test
    fun `a pulls query outside GitHub's lists is refused`() {
        refused("PULLS_QUERY") { PullRequestQuery(perPage = 200) }
        refused("PULLS_QUERY") { PullRequestQuery(sort = "newest") }
        // A non-numeric fourth argument is refused by the factory as well as by the constructor's
        // own checks.
        refused("PULLS_QUERY") { PullRequestQuery.of(null, null, null, "abc", null) }
    }

    @Test
    fun `a pull request needs a title and a pushed branch`() = Fixture(dir).use { f ->
        val host = f.manager(env = f.widgets()).host
        // A blank title is refused before the branch is looked at.
        refused("PR_TITLE") { host.createPull(CreatePullRequestRequest(" ", base = "main")) }
        // This commit is never pushed, so the current branch's head is missing on the remote.
        f.commit("Not pushed", mapOf("src/B.kt" to "fun b() = 2\n"))
        refused("PR_UNPUSHED", 409) { host.createPull(CreatePullRequestRequest("Count", base = "main")) }
        // Neither refused call left a pull request behind.
        assertEquals(emptyList(), runBlocking { host.pulls() })
    }

    @Test
    fun `a week range out of bounds is refused`() = Fixture(dir).use { f ->
        val host = f.manager(env = f.widgets()).host
        // Each of these four day counts or end dates is refused with the same code.
        refused("GITHUB_WEEK") { host.week(days = 0) }
        refused("GITHUB_WEEK") { host.week(days = 93) }
        refused("GITHUB_WEEK") { host.week(end = LocalDate.now().plusDays(1)) }
        refused("GITHUB_WEEK") { host.week(end = LocalDate.now().minusDays(367)) }
    }

    @Test
    fun `a review of a head the pull request has moved past is refused`() = Fixture(dir).use { f ->
        val m = f.manager(env = f.widgets(listOf(pull(1))))
        // The range is read before the next commit, so its head is the sha the pull request showed
        // first.
        val (base, head) = f.range()
        f.commit("Count more", mapOf("src/B.kt" to "fun b() = 2\n"))
        // Pushing moves the pull request's head past the reviewed sha.
        f.push("feature")
        runBlocking { m.drafts.addComment(DraftCommentAddRequest(base, head, "src/A.kt", line = 2, body = "Why two?")) }
        // The review names the old head, so posting it is refused with 409 instead of landing on a
        // newer commit.
        refused("POST_HEAD_MOVED", 409) { m.drafts.post(PostReviewRequest(base, head, 1, confirm = true)) }
    }

    @Test
    fun `a comment outside the diff is posted in the review's body`() = Fixture(dir).use { f ->
        val m = f.manager(env = f.widgets(listOf(pull(1))))
        val (base, head) = f.range()
        runBlocking {
            m.drafts.addComment(DraftCommentAddRequest(base, head, "src/A.kt", line = 15, body = "Name these better."))
            val posted = m.drafts.post(PostReviewRequest(base, head, 1, includeSummary = false, confirm = true))
            // No comment was posted inline, and one went into the review's body.
            assertEquals(0 to 1, posted.inline to posted.outside)
        }
    }
}
