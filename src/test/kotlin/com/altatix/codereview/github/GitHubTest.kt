/*
 * Exercises the GitHub host against a local HTTP service seeded by widgets(). The tests cover the
 * connection status, device-flow sign-in, listing and caching pull requests, fetching and opening
 * them, the week's figures and posting a draft as a review. The top-level helpers are shared with
 * GitHubRulesTest and DeliveryRetrosTest. widgets() makes the commits and pushes, so it must run
 * before range() or anything that reads the branches. pull() and weekPulls() only build the maps
 * the service is seeded with.
 */
package com.altatix.codereview.github

import com.altatix.changes.ChangeManager
import com.altatix.client.request.CreatePullRequestRequest
import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.codereview.DefaultCodeReviewManager
import com.altatix.codereview.Fixture
import com.altatix.codereview.store.CodeReviewSchema
import com.altatix.codereview.store.DraftRepository
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.WorkspaceManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.io.TempDir

class GitHubTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the connection names the repository and who the token signs in as`() = Fixture(dir).use { f ->
        val status = runBlocking { f.manager(env = f.widgets()).host.github()!! }
        // The repository, the remote it was found through, and the login the token signs in as.
        assertEquals(listOf("acme/widgets", "origin", "alice"), listOf(status.repository, status.remote, status.name))
        // The token comes from the settings, not from a saved file, so saved is false.
        assertTrue(status.configured && status.signedIn && !status.saved, "$status")
    }

    @Test
    fun `signing in by the device flow saves the token, and signing out forgets it`() = Fixture(dir).use { f ->
        val api = f.widgets().getValue("WTFCODE_GITHUB_API")
        val workspace = WorkspaceManager(f.root)
        // An empty settings map means there is no token from the settings, so only the device flow
        // can sign in, and its token goes to github.json.
        val tokens = GitHubTokens(f.data.resolve("github.json"), emptyMap())
        val db = SqliteDatabase.open(f.data.resolve("codereview.db"), CodeReviewSchema.schema)
        // The manager is built by hand here so a login with a client id and the service's pages
        // can be injected.
        val host = DefaultCodeReviewManager(
            workspace, ChangeManager(workspace), Fixture.OFF, null, DraftRepository(db), tokens,
            apiBase = { api }, login = GitHubLogin(tokens, "client-id", pages = { api }),
        ).host
        runBlocking {
            assertFalse(host.github()!!.signedIn)
            // startLogin returns the user code and the address where it is confirmed.
            val waiting = host.startLogin()!!
            assertEquals("waiting", waiting.state)
            val form = "user_code=${waiting.userCode}&login=alice"
            // Posting the code with a login to the verification address does what a person would
            // do in a browser, approving the device.
            HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(waiting.verificationUri!!))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.discarding(),
            )
            // The host polls at the seeded one-unit interval, so signed-in arrives shortly after
            // the approval; the timeout stops a hang.
            withTimeout(15_000) { host.loginChanges().first { it.state == "signed-in" } }
            val status = host.github()!!
            assertEquals("alice", status.name)
            // saved is true because the token from the device flow was written to github.json.
            assertTrue(status.signedIn && status.saved, "$status")
            assertFalse(host.logout()!!.signedIn)
            // Signing out deletes the saved token file, not only the status.
            assertFalse(Files.exists(f.data.resolve("github.json")))
        }
    }

    @Test
    fun `pull requests are listed, kept while fresh and revalidated by their ETag`() = Fixture(dir).use { f ->
        val host = f.manager(env = f.widgets(listOf(pull(1, hours = 48), pull(2, hours = 24)))).host
        runBlocking {
            val listed = host.pulls()!!
            // Newest first, so pull 2 is listed before pull 1.
            assertEquals(listOf(2, 1), listed.map { it.number })
            assertEquals(listed, host.pulls(refresh = true))
            // The refresh sent the stored ETag and the answer confirmed the cached list unchanged,
            // as the list report records.
            assertTrue("1 confirmed unchanged" in (host as GitHubHost).pullLists.report("lists").config)

            val moved = f.commit("Count more", mapOf("src/B.kt" to "fun b() = 2\n"))
            f.push("feature")
            // Without refresh the fresh cached list is served, still showing the old head.
            assertEquals(listed[0].headSha, host.pulls()[0].headSha)
            // A refresh asks the service again and sees the pushed head.
            assertEquals(moved, host.pulls(refresh = true)[0].headSha)
        }
    }

    @Test
    fun `a fetched pull request's head is in the checkout, and its description is read`() = Fixture(dir).use { f ->
        val host = f.manager(env = f.widgets(listOf(pull(1)))).host
        // A second clone commits to feature and pushes, so the checkout under test does not yet
        // hold that commit.
        val theirs = Git.cloneRepository().setURI(f.bare.toUri().toString()).setDirectory(dir.resolve("bob").toFile())
            .setBranch("feature").call().use { bob ->
                Files.writeString(dir.resolve("bob/src/B.kt"), "fun b() = 2\n")
                bob.add().addFilepattern(".").call()
                bob.commit().setMessage("Add b").setAuthor("Bob", "bob@example.com").setCommitter("Bob", "bob@example.com").call().name
                    .also { bob.push().call() }
            }
        runBlocking {
            // Listing alone does not fetch, so the new head is not local yet.
            assertFalse(host.pulls()!!.single().headLocal)
            val fetched = host.fetchPull(1)!!
            assertEquals(theirs, fetched.headSha)
            assertTrue(fetched.headLocal)
            // The fetched head is kept under refs/remotes/origin/pr/1, named by the pull request's
            // number.
            assertEquals(theirs, f.git.repository.resolve("refs/remotes/origin/pr/1").name)
            // The description is the body seeded by pull().
            assertEquals("Fixes the count of pull 1.", host.pullDescription(1)!!.body)
        }
    }

    @Test
    fun `a pull request is opened from the pushed branch`() = Fixture(dir).use { f ->
        val host = f.manager(env = f.widgets()).host
        runBlocking {
            assertEquals(emptyList(), host.pulls())
            // widgets() left feature checked out and pushed, so the pull request is opened from it
            // into main.
            val opened = host.createPull(CreatePullRequestRequest("Count widgets", "Why", "main", draft = true))!!
            assertEquals(
                listOf(1, "alice", "main", "feature", true),
                listOf(opened.number, opened.author, opened.baseRef, opened.headRef, opened.draft),
            )
            // The head is the local feature sha, which equals the pushed one.
            assertEquals(f.git.repository.resolve("feature").name, opened.headSha)
            assertEquals(listOf(1), host.pulls()!!.map { it.number })
        }
    }

    @Test
    fun `the week counts the pull requests read from GitHub`() = Fixture(dir).use { f ->
        val host = f.manager(env = f.widgets(weekPulls())).host
        runBlocking {
            // The first read returns no pull requests, because their history is still being read
            // in the background.
            assertTrue(host.week(refresh = true)!!.pulls.isEmpty())
            (host as GitHubHost).histories.settled()
            val week = host.week()
            assertTrue(week.historyReady && week.fromGithub)
            // Pull 2 was merged nine days ago, before the week, so it is absent; pull 1 was merged
            // in the week and pull 3 waits on a reviewer.
            assertEquals(mapOf(1 to "merged", 3 to "waiting"), week.pulls.associate { it.number to it.stage })
            // The default author of pull 1 is credited with one merge.
            assertEquals(1, week.people.single { it.login == "bob" }.merged)
        }
    }

    @Test
    fun `the approved comments are posted as a review of the pull request's head`() = Fixture(dir).use { f ->
        val m = f.manager(env = f.widgets(listOf(pull(1))))
        val (base, head) = f.range()
        runBlocking {
            m.drafts.addComment(DraftCommentAddRequest(base, head, "src/A.kt", line = 2, body = "Why two?"))
            val posted = m.drafts.post(PostReviewRequest(base, head, 1, "comment", confirm = true))
            // The address points at the review on the pull request's page.
            assertTrue(posted.url.startsWith("https://github.com/acme/widgets/pull/1#pullrequestreview-"), posted.url)
            assertEquals(1 to 0, posted.inline to posted.outside)
            // The draft keeps the posted review's address.
            assertEquals(posted.url, posted.draft.postedUrl)
            // The single comment is marked as posted.
            assertTrue(posted.draft.comments.single().posted)
        }
    }
}

/** The lines of src/A.kt on main; the branch feature changes the second. */
internal val LINES = (1..20).map { "val a$it = $it\n" }

/**
 * main with src/A.kt, and the branch feature changing its second line, checked out and pushed;
 * the stand-in seeded with alice, bob and [pulls] on acme/widgets. The settings that reach it.
 */
internal fun Fixture.widgets(pulls: List<Map<String, Any?>> = emptyList()): Map<String, String> {
    // main is committed and pushed first so the branch and the remote both start from it.
    commit("Start", mapOf("src/A.kt" to LINES.joinToString("")))
    push("main")
    git.checkout().setCreateBranch(true).setName("feature").call()
    commit("Change a2", mapOf("src/A.kt" to LINES.joinToString("").replace("val a2 = 2", "val a2 = 22")))
    push("feature")
    // Each user gets one token named after the login, so any other token matches nobody.
    val users = listOf("alice", "bob").map { mapOf("login" to it, "tokens" to listOf("t-$it")) }
    val repos = mapOf("acme/widgets" to mapOf("git" to bare.toString(), "pulls" to pulls))
    // The returned settings include GH_TOKEN and WTFCODE_GITHUB_API, which the tests remove,
    // replace or read.
    return github(mapOf("users" to users, "device" to mapOf("interval" to 1), "repos" to repos))
}

/** The review range main..feature, as shas. */
internal fun Fixture.range() = git.repository.resolve("main").name to git.repository.resolve("feature").name

/** An ISO moment [hours] before now. */
internal fun ago(hours: Long): String = Instant.now().minus(Duration.ofHours(hours)).truncatedTo(ChronoUnit.SECONDS).toString()

/** Bob's open pull request [number] of feature into main, opened [hours] ago. */
internal fun pull(number: Int, hours: Long = 1, more: Map<String, Any?> = emptyMap()): Map<String, Any?> = mapOf(
    "number" to number, "title" to "Pull $number", "body" to "Fixes the count of pull $number.", "user" to "bob",
    "head" to "feature", "base" to "main", "created_at" to ago(hours),
) + more

/** A week's pull requests: #1 merged in it after alice's review, #2 merged the week before, #3 waiting on bob. */
internal fun weekPulls() = listOf(
    pull(1, 50, mapOf("state" to "merged", "merged_at" to ago(20), "additions" to 40, "deletions" to 5,
        "reviews" to listOf(mapOf("user" to "alice", "state" to "APPROVED", "submitted_at" to ago(30))))),
    pull(2, 240, mapOf("state" to "merged", "user" to "alice", "merged_at" to ago(216), "additions" to 10, "deletions" to 2)),
    pull(3, 60, mapOf("user" to "alice", "requested_reviewers" to listOf("bob"), "additions" to 5, "deletions" to 1)),
)
