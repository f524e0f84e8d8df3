/*
 * Tests the draft-review service reached through the fixture's manager. The tests cover drafting a
 * commit range with a scripted model, hand edits, history and restore, the recorded walk, run
 * records and the refusals. Each test first builds a repository in the temporary folder with
 * feature(). drafted() starts a draft job, waits on the follow flow until the job reports "ended",
 * and only then reads the stored draft. Replies are scripted through model(), so each test picks
 * the lines its comments land on. Most service calls suspend, so they run inside runBlocking.
 */
package com.altatix.codereview.draft

import com.altatix.ai.AiFailure
import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.DraftCommentUpdateRequest
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.request.DraftSummaryRequest
import com.altatix.client.response.DraftLogLine
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.Fixture
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class DraftTest {
    @TempDir
    lateinit var dir: Path

    /** main with `src/Shop.kt`, and a branch `feature` that doubles the total on line 2. */
    private fun Fixture.feature(): String {
        val rest = (4..20).joinToString("") { "    fun f$it() = $it\n" }
        // README.md goes onto main and is never touched by the branch, so it is a file the range
        // leaves unchanged.
        commit("Start", mapOf("src/Shop.kt" to "class Shop {\n    fun total(a: Int) = a\n\n${rest}}\n", "README.md" to "Shop\n"))
        // Creating and checking out feature before the next commit keeps that commit off main, so
        // main..feature holds exactly one change.
        git.checkout().setCreateBranch(true).setName("feature").call()
        // The sha of the branch's head is returned so a test can match it against what the service
        // reports as reviewed.
        return commit("Double", mapOf("src/Shop.kt" to "class Shop {\n    fun total(a: Int) = a * 2\n\n${rest}}\n"))
    }

    /** The model's review: a reading turn, then the written JSON with these comments. */
    private fun model(vararg comments: Pair<Int, String>) = Fixture.Model(
        "Nothing more to read.",
        """{"summary":"Doubles the total.","verdict":"comment","comments":[""" +
            comments.joinToString(",") { (line, body) -> """{"file":"src/Shop.kt","side":"head","line":"$line","body":"$body","severity":"question"}""" } +
            "]}",
    )

    /** Drafts main..feature and waits for the job to end. */
    private fun ReviewDrafts.drafted() = runBlocking {
        // startDraft answers at once with "drafting"; the model works in a background job.
        assertEquals("drafting", startDraft(DraftReviewRequest("main", "feature")).state)
        // first() stops collecting at the first "ended" state, and the timeout fails the test
        // instead of letting it hang if the job never ends.
        withTimeout(60_000) { follow("main", "feature").first { it.state == "ended" } }
        // draft() is nullable, so the !! makes a missing draft fail the test at once.
        draft("main", "feature")!!
    }

    @Test
    fun `a draft of a range is written by the model and kept as the range's review`() = Fixture(dir).use { f ->
        f.feature()
        val model = model(2 to "Why double?")
        val drafts = f.manager(model.models()).drafts

        // The options are read before drafting, so they depend only on the changed files.
        val options = runBlocking { drafts.options("main", "feature") }
        assertEquals("kotlin-savior", options.reviewers.first().id)
        // Only src/Shop.kt changed, so the first reviewer knows exactly one of the changed files.
        assertEquals(1, options.reviewers.first().files)
        val draft = drafts.drafted()
        assertEquals("ready", draft.state)
        // Only a prefix is checked, so the draft may add text after the model's summary.
        assertTrue(draft.summary.startsWith("Doubles the total."))
        assertEquals(listOf("Why double?" to 2), draft.comments.map { it.body to it.line })
        assertTrue(model.asked.last().messages().toString().contains("fun total(a: Int) = a * 2"))
    }

    @Test
    fun `hand edits change the draft's summary and comments`() = Fixture(dir).use { f ->
        f.feature()
        // No model is given, because hand edits need none.
        val drafts = f.manager().drafts
        runBlocking {
            drafts.updateDraft(DraftSummaryRequest("main", "feature", "Needs a test.", "request_changes"))
            // The body is padded with spaces so the next checks can show it stored trimmed.
            val added = drafts.addComment(DraftCommentAddRequest("main", "feature", "src/Shop.kt", line = 2, body = " Name the factor. "))
            val comment = added.comments.single()
            assertEquals(listOf("ready", "request_changes", "Needs a test."), listOf(added.state, added.event, added.summary))
            // A hand comment starts approved and anchored to its line.
            assertEquals(listOf("Name the factor.", "approved", "true"), listOf(comment.body, comment.status, "${comment.anchored}"))
            val updated = drafts.updateComment(DraftCommentUpdateRequest("main", "feature", comment.id, "Say why it doubles.", "dismissed"))
            assertEquals("Say why it doubles." to "dismissed", updated.comments.single().let { it.body to it.status })
            // deleteComment returns the whole draft, now with no comments.
            assertEquals(emptyList(), drafts.deleteComment("main", "feature", comment.id).comments)
            // Clearing leaves the range with a draft in state "none" rather than no draft.
            assertEquals("none", drafts.clear("main", "feature")!!.state)
        }
    }

    @Test
    fun `an earlier draft is listed, shown, restored and forgotten`() = Fixture(dir).use { f ->
        val head = f.feature()
        val drafts = f.manager().drafts
        runBlocking {
            drafts.updateDraft(DraftSummaryRequest("main", "feature", "First look."))
            drafts.addComment(DraftCommentAddRequest("main", "feature", "src/Shop.kt", line = 2, body = "Why?"))
            // Clearing archives the draft as a history entry with reason "cleared".
            drafts.clear("main", "feature")

            val entry = drafts.history("main", "feature").single()
            assertEquals(listOf("cleared", "First look.", "1"), listOf(entry.reason, entry.summary, "${entry.comments}"))
            // A history item is shown in state "history", so it stays apart from the live draft.
            val shown = drafts.historyItem("main", "feature", entry.id)
            assertEquals(listOf("history", "First look.", "Why?"), listOf(shown.state, shown.summary, shown.comments.single().body))
            val restored = drafts.restore("main", "feature", entry.id)
            assertEquals(listOf("ready", "First look.", "Why?"), listOf(restored.state, restored.summary, restored.comments.single().body))
            // After the restore, the branch head is listed as reviewed with one comment.
            assertEquals(listOf(head to 1), drafts.reviewed().map { it.head to it.comments })
            // deleteHistory returns the entries left, here none.
            assertEquals(emptyList(), drafts.deleteHistory("main", "feature", entry.id))
        }
    }

    @Test
    fun `a restored draft keeps the walk its history item shows`() = Fixture(dir).use { f ->
        f.feature()
        val drafts = f.manager(model(2 to "Why double?").models()).drafts
        // The walk comes from a real model run, because a hand-made draft would have none.
        val walk = drafts.drafted().walk
        runBlocking {
            drafts.clear("main", "feature")
            val entry = drafts.history("main", "feature").single()
            assertTrue(walk.isNotEmpty())
            // The walk must survive clear, the history view and restore unchanged.
            assertEquals(walk, drafts.historyItem("main", "feature", entry.id).walk)
            assertEquals(walk, drafts.restore("main", "feature", entry.id).walk)
        }
    }

    @Test
    fun `each draft leaves a run record that takes a test result and can be deleted`() = Fixture(dir).use { f ->
        f.feature()
        val drafts = f.manager(model(2 to "Why double?").models()).drafts
        drafts.drafted()
        runBlocking {
            val run = drafts.runs("main", "feature").single()
            // Two calls match the two scripted turns in model(), a reading turn and then the
            // written JSON, and one comment was kept.
            assertEquals(listOf("finished", "test-model", "1", "2"), listOf(run.state, run.model, "${run.comments}", "${run.calls}"))
            // A test result and its log lines are attached to the range's run after the draft
            // ends.
            drafts.tested("main", "feature", "passed", listOf(DraftLogLine(1, 0, null, "test", "1 test passed")))
            val tested = drafts.run("main", "feature", run.id)
            // The run's own log ends with a "done" entry, apart from the test log.
            assertTrue(tested.log.any { it.kind == "done" })
            assertEquals("passed" to listOf("1 test passed"), tested.testState to tested.testLog.map { it.text })
            // deleteRun returns the runs left, here none.
            assertEquals(emptyList(), drafts.deleteRun("main", "feature", run.id))
        }
    }

    @Test
    fun `drafting is refused with AI off, or over a range that changes nothing`() = Fixture(dir).use { f ->
        f.feature()
        runBlocking {
            // A manager built without models refuses to draft with the AI failure code, not a
            // review error.
            val off = assertFailsWith<AiFailure> { f.manager().drafts.startDraft(DraftReviewRequest("main", "feature")) }
            assertEquals("AI_OFF", off.code)
            // A model with no scripted replies is enough here, because main..main is refused
            // before anything is asked.
            val drafts = f.manager(Fixture.Model().models()).drafts
            val nothing = assertFailsWith<CodeReviewException> { drafts.startDraft(DraftReviewRequest("main", "main")) }
            assertEquals("DRAFT_NOTHING", nothing.code)
        }
    }

    @Test
    fun `a range from a base that is no commit is refused`() = Fixture(dir).use { f ->
        f.feature()
        // Even reading a draft checks the range, so a base that is no commit is refused before any
        // lookup.
        val invalid = assertFailsWith<CodeReviewException> { runBlocking { f.manager().drafts.draft("WORKTREE", "feature") } }
        assertEquals("RANGE_INVALID", invalid.code)
    }

    @Test
    fun `a hand comment on a file the range did not change is refused`() = Fixture(dir).use { f ->
        f.feature()
        val refused = assertFailsWith<CodeReviewException> {
            // README.md exists but is unchanged in main..feature, so a hand comment on it is
            // refused.
            runBlocking { f.manager().drafts.addComment(DraftCommentAddRequest("main", "feature", "README.md", line = 1, body = "Typo.")) }
        }
        assertEquals("DRAFT_FILE", refused.code)
    }

    @Test
    fun `a drafted comment on a line the model was not shown is dropped`() = Fixture(dir).use { f ->
        f.feature()
        val draft = f.manager(model(2 to "Why double?", 15 to "Rename f15.").models()).drafts.drafted()
        assertEquals(listOf("Why double?"), draft.comments.map { it.body })
        // proposed still counts both comments the model wrote, the dropped one included.
        assertEquals(2, draft.proposed)
        // The drafted list is passed as the failure message so the drop reasons show when the
        // check fails.
        assertTrue(draft.dropped.any { "not shown" in it }, "${draft.dropped}")
    }
}
