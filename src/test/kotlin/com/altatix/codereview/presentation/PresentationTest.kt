/*
 * Tests the presentation page of a change: its title, overview stories and each file's diff. The
 * page is built from the change's cases, which ChangeManager works out; a page asked for before
 * they are ready is refused with 409. In the first test the cases are worked out first, and the
 * briefing's AI overview is filled by a scripted model. The page is then checked to leave out what
 * the model wrote.
 */
package com.altatix.codereview.presentation

import com.altatix.changes.ChangeManager
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.DefaultCodeReviewManager
import com.altatix.codereview.Fixture
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class PresentationTest {
    @TempDir
    lateinit var dir: Path

    /** A branch `feature` that makes the total call a new `tax`. */
    private fun Fixture.feature() {
        commit("Start", mapOf("src/Shop.kt" to "class Shop {\n    fun total(a: Int) = a\n}\n"))
        git.checkout().setCreateBranch(true).setName("feature").call()
        // The branch makes total call a new tax function, so one file changes and two functions
        // are touched.
        commit("Tax", mapOf("src/Shop.kt" to "class Shop {\n    fun total(a: Int) = tax(a)\n\n    fun tax(a: Int) = a * 2\n}\n"))
    }

    @Test
    fun `the page of a change holds its overview without the AI parts and each file's diff`() = Fixture(dir).use { f ->
        f.feature()
        val model = Fixture.Model("""{"stories":[{"id":"A","steps":[{"do":"Call total(3)","expect":"It gives 6","file":"src/Shop.kt","line":"h4"}]}]}""")
        val workspace = WorkspaceManager(f.root)
        val changes = ChangeManager(workspace)
        // The manager stores its data under the fixture's data folder and shares the ChangeManager
        // whose cases are worked out below.
        val manager = DefaultCodeReviewManager.create(f.data, workspace, changes, model.models(), null)
        runBlocking {
            // Works out the cases first; without this the page would be refused as still pending.
            changes.cases("main", "feature")
            // The briefing holds the model's single step.
            assertEquals(1, manager.briefing.overviewSteps("main", "feature")!!.stories.single().checks.doing.size)

            val page = manager.presentation.presentation("main", "feature")!!
            assertEquals("widgets: main → feature", page.title)
            val story = page.sneak.stories.single()
            // The page's story is titled from the touched functions, and its list of steps to do
            // is empty, so the model's step is left out.
            assertEquals("Shop: total, tax" to emptyList(), story.title to story.checks.doing)
            val file = page.files.single()
            // A null omitted means the file's diff is shown on the page.
            assertEquals("src/Shop.kt" to null, file.path to file.omitted)
            // The head side of the diff is the whole new file.
            assertEquals("class Shop {\n    fun total(a: Int) = tax(a)\n\n    fun tax(a: Int) = a * 2\n}\n", file.diff!!.head)
        }
    }

    @Test
    fun `the page is refused while the change's cases are still worked out`() = Fixture(dir).use { f ->
        f.feature()
        // Enough code that working out its cases takes a while.
        f.commit("Parts", (1..30).associate { n -> "src/Part$n.kt" to "class Part$n {\n" + (1..100).joinToString("") { "    fun f$it(a: Int) = a + $it\n" } + "}\n" })
        // Here the cases are never worked out up front, so the page is refused.
        val refused = assertFailsWith<CodeReviewException> { runBlocking { f.manager().presentation.presentation("main", "feature") } }
        assertEquals("CASES_PENDING" to 409, refused.code to refused.status)
    }
}
