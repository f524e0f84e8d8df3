package com.altatix.codereview.briefing

import com.altatix.ai.AiModels
import com.altatix.changes.ChangeManager
import com.altatix.codereview.DefaultCodeReviewManager
import com.altatix.codereview.Fixture
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class BriefingTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `explore`() = Fixture(dir).use { f ->
        f.commit("Start", mapOf(
            "src/Shop.kt" to "class Shop {\n    fun total(a: Int) = a\n}\n",
            "infra/main.tf" to "resource \"aws_s3_bucket\" \"files\" {\n  bucket = \"files\"\n}\n",
        ))
        f.git.checkout().setCreateBranch(true).setName("feature").call()
        f.commit("Tax", mapOf(
            "src/Shop.kt" to "class Shop {\n    fun total(a: Int) = tax(a)\n\n    fun tax(a: Int) = a * 2\n}\n",
            "infra/main.tf" to "resource \"aws_s3_bucket\" \"files\" {\n  bucket = \"files\"\n}\n\nresource \"aws_sqs_queue\" \"jobs\" {\n  name = aws_s3_bucket.files.id\n}\n",
        ))
        val workspace = WorkspaceManager(f.root)
        val changes = ChangeManager(workspace)
        runBlocking { changes.cases("main", "feature") }
        val m = DefaultCodeReviewManager.create(f.data, workspace, changes, Fixture.OFF, null)
        runBlocking {
            println(m.briefing.briefing("main", "feature"))
            println(m.briefing.sneak("main", "feature"))
            println(m.briefing.changeDiagram("main", "feature", "infrastructure", "infra"))
            println(m.briefing.diagramMarkdown("main", "feature", "infrastructure", "infra"))
        }
    }
}
