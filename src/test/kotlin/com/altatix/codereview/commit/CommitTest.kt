/*
 * Drives the manager's commit service against the Fixture repository and its bare remote. It
 * covers model-written messages, committing picked files and pushing, refusal of a push that is
 * not a fast-forward, and keeping a commit when its push fails. It also covers the block on open
 * review concerns and refusals of empty input. The token setting travels in env, and the commit
 * status names it as the way pushes go.
 */
package com.altatix.codereview.commit

import com.altatix.client.request.CommitRequest
import com.altatix.client.request.PushRequest
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.Fixture
import dev.langchain4j.data.message.UserMessage
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.transport.RefSpec
import org.junit.jupiter.api.io.TempDir

class CommitTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Passed as env so the manager sees a token; pushVia is expected to mention GH_TOKEN.
     */
    private val token = mapOf("GH_TOKEN" to "t-alice")

    /** The bare remote's main: its sha and message. */
    private fun Fixture.remoteMain(): Pair<String, String> = Git.open(bare.toFile()).use { git ->
        RevWalk(git.repository).use { walk -> walk.parseCommit(git.repository.resolve("refs/heads/main")).let { it.name to it.fullMessage } }
    }

    @Test
    fun `the model writes the message, the picked file is committed and pushed, then pushed again`() = Fixture(dir).use { f ->
        f.commit("Start", mapOf("src/A.kt" to "fun a() = 1\n"))
        f.push("main")
        // Two files change but only src/A.kt is picked, leaving notes.txt uncommitted.
        f.write(mapOf("src/A.kt" to "fun a() = 2\n", "notes.txt" to "scratch\n"))
        // The reply is wrapped in a code fence; the expected message has the fence stripped.
        val model = Fixture.Model("```\nReturn 2 from a\n\nWidgets start at two.\n```")
        runBlocking {
            val commits = f.manager(model.models(), token).commits
            val status = commits.commitStatus(null, null)
            assertEquals(setOf("src/A.kt", "notes.txt"), status.files.map { it.path }.toSet())
            // main was pushed and tracked, so the upstream is origin/main and nothing blocks a
            // push.
            assertEquals("origin/main" to null, status.upstream to status.pushBlocked)
            assertTrue("GH_TOKEN" in status.pushVia!!)

            val message = commits.commitMessage(listOf("src/A.kt")).message
            assertEquals("Return 2 from a\n\nWidgets start at two.", message)
            // The prompt's last user message must carry the picked file's new text.
            assertTrue("fun a() = 2" in (model.asked.single().messages().last() as UserMessage).singleText())

            val done = commits.commit(CommitRequest(listOf("src/A.kt"), message, push = true))
            assertEquals(Triple("Return 2 from a", true, "origin/main"), Triple(done.summary, done.pushed, done.pushedTo))
            // The remote stores the message with a trailing newline added.
            assertEquals(done.sha!! to "$message\n", f.remoteMain())
            // After the push, notes.txt is the only change left and the branch is not ahead of its
            // upstream.
            assertEquals(listOf("notes.txt") to 0, done.status.files.map { it.path } to done.status.ahead)

            val notes = f.commit("Notes", mapOf("notes.txt" to "scratch\n"))
            // An empty PushRequest pushes the branch, and the notes commit is reported as the sha
            // pushed.
            assertEquals(notes to true, commits.push(PushRequest()).let { it.sha to it.pushed })
            assertEquals(notes, f.remoteMain().first)
        }
    }

    @Test
    fun `a push that is not a fast-forward is refused, and a commit keeps its commit when its push is`() = Fixture(dir).use { f ->
        f.commit("Start", mapOf("A.kt" to "fun a() = 1\n"))
        f.push("main")
        // Someone else pushes to main meanwhile.
        f.git.checkout().setCreateBranch(true).setName("theirs").call()
        val theirs = f.commit("Theirs", mapOf("B.kt" to "fun b() = 1\n"))
        f.git.push().setRemote(f.bare.toString()).setRefSpecs(RefSpec("theirs:main")).call()
        f.git.checkout().setName("main").call()
        // Remote main now holds their commit and local main holds this one, so the two have
        // diverged.
        f.commit("Mine", mapOf("C.kt" to "fun c() = 1\n"))
        runBlocking {
            val commits = f.manager(env = token).commits
            assertEquals("PUSH_REJECTED", assertFailsWith<CodeReviewException> { commits.push(PushRequest()) }.code)

            f.write(mapOf("A.kt" to "fun a() = 2\n"))
            // With push = true the commit still lands locally even though the push fails: pushed
            // is false, pushError is set and the remote keeps their commit.
            val done = commits.commit(CommitRequest(listOf("A.kt"), "Return 2", push = true))
            assertFalse(done.pushed)
            assertNotNull(done.pushError)
            assertEquals(done.sha, f.git.repository.resolve("main").name)
            assertEquals(theirs, f.remoteMain().first)
        }
    }

    @Test
    fun `open concerns of the reviewed range stop a commit until acknowledged`() = Fixture(dir).use { f ->
        val base = f.commit("Start", mapOf("src/A.kt" to "fun a(): Int {\n    return 1\n}\n"))
        f.write(mapOf("src/A.kt" to "fun a(): Int {\n    return 2\n}\n"))
        runBlocking {
            val commits = f.manager().commits
            // head "WORKTREE" makes the uncommitted edit the reviewed range from base.
            val request = CommitRequest(listOf("src/A.kt"), "Return 2", base = base, head = "WORKTREE")
            val refused = assertFailsWith<CodeReviewException> { commits.commit(request) }
            // The refusal carries status 409, and HEAD still at base shows nothing was committed.
            assertEquals("CONCERNS_OPEN" to 409, refused.code to refused.status)
            assertEquals(base, f.git.repository.resolve("HEAD").name)

            // The same request with acknowledged = true goes through.
            assertEquals("Return 2", commits.commit(request.copy(acknowledged = true)).summary)
        }
    }

    @Test
    fun `a commit with no file or no message is refused`() = Fixture(dir).use { f ->
        f.commit("Start", mapOf("A.kt" to "fun a() = 1\n"))
        f.write(mapOf("A.kt" to "fun a() = 2\n"))
        runBlocking {
            // The model's reply is an empty code fence, so the generated message comes out empty.
            val commits = f.manager(Fixture.Model("```\n```").models()).commits
            val refused = listOf(
                suspend { commits.commit(CommitRequest(emptyList(), "Return 2")) },
                suspend { commits.commit(CommitRequest(listOf("A.kt"), "  \n")) },
                suspend { commits.commitMessage(emptyList()) },
                suspend { commits.commitMessage(listOf("A.kt")) },
            ).map { call -> assertFailsWith<CodeReviewException> { call() }.let { it.code to it.status } }
            // An empty file list is refused as COMMIT_NOTHING with 400 by both commit and
            // commitMessage. A blank message from the caller is a 400, while an empty message from
            // the model is a 502.
            assertEquals(
                listOf("COMMIT_NOTHING" to 400, "COMMIT_MESSAGE_EMPTY" to 400, "COMMIT_NOTHING" to 400, "COMMIT_MESSAGE_EMPTY" to 502),
                refused,
            )
        }
    }
}
