/*
 * Builds a feature branch that routes Shop.total through a new tax method and adds a Terraform
 * queue, then checks the briefing built over it. It covers behavior cases, captioned stops,
 * infrastructure and database diagrams with Mermaid text, the story overview and model-written
 * hand-check steps. It also checks refusals for an unknown diagram kind and for AI writing with AI
 * off. The scripted model replies with JSON keyed by an id and a head line such as "h2".
 */
package com.altatix.codereview.briefing

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.changes.ChangeManager
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.DefaultCodeReviewManager
import com.altatix.codereview.Fixture
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class BriefingTest {
    @TempDir
    lateinit var dir: Path

    /** A branch `feature` that makes the total call a new `tax`, and adds a queue to the Terraform in `infra`. */
    private fun Fixture.feature(models: AiModels = Fixture.OFF): ChangeBriefing {
        // The bucket text is reused unchanged on the branch, so the bucket reads as unchanged and
        // only the queue as added.
        val bucket = "resource \"aws_s3_bucket\" \"files\" {\n  bucket = \"files\"\n}\n"
        commit("Start", mapOf("src/Shop.kt" to "class Shop {\n    fun total(a: Int) = a\n}\n", "infra/main.tf" to bucket))
        git.checkout().setCreateBranch(true).setName("feature").call()
        commit("Tax", mapOf(
            "src/Shop.kt" to "class Shop {\n    fun total(a: Int) = tax(a)\n\n    fun tax(a: Int) = a * 2\n}\n",
            "infra/main.tf" to "$bucket\nresource \"aws_sqs_queue\" \"jobs\" {\n  name = aws_s3_bucket.files.id\n}\n",
        ))
        // The briefing reads the cases the change manager has worked out.
        val workspace = WorkspaceManager(root)
        val changes = ChangeManager(workspace)
        // cases runs before the manager is built, so the briefing finds them already worked out.
        runBlocking { changes.cases("main", "feature") }
        return DefaultCodeReviewManager.create(data, workspace, changes, models, null).briefing
    }

    @Test
    fun `a briefing orders the change, takes captions from the model and compares the Terraform`() = Fixture(dir).use { f ->
        val model = Fixture.Model("""{"stops":[{"id":"S1","caption":"Totals now go through tax.","file":"src/Shop.kt","line":"h2"}]}""")
        val briefing = f.feature(model.models())
        runBlocking {
            val read = briefing.briefing("main", "feature")!!
            // Both Shop methods fall into one behavior case titled with the class and the members
            // it touches.
            assertEquals(listOf("Shop: total, tax"), read.behavior.map { it.title })
            // The infrastructure diagram is rooted at the infra folder that holds main.tf.
            assertEquals("infra", read.diagrams.single { it.kind == "infrastructure" }.root)
            val captioned = briefing.briefingCaptions("main", "feature")!!
            // The caption comes from the model's reply for stop S1, and captionModel names the
            // test model.
            assertEquals("Totals now go through tax." to "test-model", captioned.stops.first().caption to captioned.captionModel)

            val diagram = briefing.changeDiagram("main", "feature", "infrastructure", "infra")!!
            // The queue's name refers to aws_s3_bucket.files.id, which the test expects as the
            // single edge, marked added.
            assertEquals(mapOf("aws_sqs_queue.jobs" to "added", "aws_s3_bucket.files" to "unchanged"), diagram.nodes.associate { it.id to it.status })
            assertEquals(listOf("added"), diagram.edges.map { it.status })
            val markdown = briefing.diagramMarkdown("main", "feature", "infrastructure", "infra")!!.markdown
            assertTrue("```mermaid" in markdown && "Added: `aws_sqs_queue.jobs`" in markdown, markdown)

            // A primary key moved from its column to the table is the same key.
            f.commit("Users", mapOf("db/shop.sql" to "CREATE TABLE users (id integer PRIMARY KEY, name text);\n"))
            // Both commits land on feature: users moves its key to a table constraint, and orders
            // arrives with a REFERENCES to users.
            f.commit("Orders", mapOf("db/shop.sql" to "CREATE TABLE users (id integer, name text, PRIMARY KEY (id));\n" +
                "CREATE TABLE orders (id integer PRIMARY KEY, user_id integer REFERENCES users);\n"))
            // feature~1 is the Users commit, so this range covers only the schema edit; users must
            // still read as unchanged despite its rewritten definition.
            val schema = briefing.changeDiagram("feature~1", "feature", "database", "db")!!
            assertEquals(mapOf("orders" to "added", "users" to "unchanged"), schema.nodes.associate { it.id to it.status })
        }
    }

    @Test
    fun `the overview tells the change's story and takes hand-check steps from the model`() = Fixture(dir).use { f ->
        val model = Fixture.Model("""{"stories":[{"id":"A","steps":[{"do":"Call total(3)","expect":"It gives 6","file":"src/Shop.kt","line":"h4"}]}]}""")
        val briefing = f.feature(model.models())
        runBlocking {
            val story = briefing.sneak("main", "feature")!!.stories.single()
            assertEquals("Shop: total, tax", story.title)
            // total existed on main and tax is new, so they read as changed and added in the
            // story's single chapter.
            assertEquals(listOf("Shop.total" to "changed", "Shop.tax" to "added"), story.chapters.single().symbols.map { it.name to it.status })
            val stepped = briefing.overviewSteps("main", "feature")!!
            assertEquals("test-model", stepped.stepsModel)
            val step = stepped.stories.single().checks.doing.single()
            // The step's "h4" points at the tax declaration on head, read back as startLine 4.
            assertEquals(listOf("Call total(3)", "It gives 6", "4"), listOf(step.action, step.expect, "${step.location.startLine}"))
        }
    }

    @Test
    fun `an unknown diagram kind is refused, and so is AI writing with AI off`() = Fixture(dir).use { f ->
        val briefing = f.feature()
        runBlocking {
            // "db" is not a diagram kind, so the call fails with DIAGRAM_KIND; "database" and
            // "infrastructure" are the kinds used above.
            assertEquals("DIAGRAM_KIND", assertFailsWith<CodeReviewException> { briefing.changeDiagram("main", "feature", "db", "infra") }.code)
            // Captions and hand-check steps are written by the model, so with the default OFF
            // models both fail with AI_OFF.
            assertEquals("AI_OFF", assertFailsWith<AiFailure> { briefing.briefingCaptions("main", "feature") }.code)
            assertEquals("AI_OFF", assertFailsWith<AiFailure> { briefing.overviewSteps("main", "feature") }.code)
        }
    }
}
