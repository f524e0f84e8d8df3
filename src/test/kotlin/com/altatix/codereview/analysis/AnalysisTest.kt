/*
 * Runs static analysis over a main..feature range where feature adds a not-null assertion, then
 * checks triage by a scripted model and muting through an approved rule profile. Both tests build
 * on the Fixture repository; the first passes scripted models, the second leaves AI off.
 */
package com.altatix.codereview.analysis

import com.altatix.ai.AiFailure
import com.altatix.client.request.RuleChoiceRequest
import com.altatix.client.request.RuleProfileRequest
import com.altatix.codereview.Fixture
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class AnalysisTest {
    @TempDir
    lateinit var dir: Path

    /** A branch `feature` that adds a not-null assertion on line 3 of `src/Names.kt`; main has a detekt setup. */
    private fun Fixture.feature() {
        // The detekt.yml on main turns off its own nullable-call rule, while the finding expected
        // later comes from the "syntax" analyzer's kotlin-not-null rule.
        commit("Start", mapOf("src/Names.kt" to "object Names {\n}\n", "detekt.yml" to "potential-bugs:\n  UnsafeCallOnNullableType:\n    active: false\n"))
        git.checkout().setCreateBranch(true).setName("feature").call()
        commit("Trim", mapOf("src/Names.kt" to "object Names {\n\n    fun trim(s: String?) = s!!.trim()\n}\n"))
    }

    @Test
    fun `the analyzers find what the range adds, and the model triages it`() = Fixture(dir).use { f ->
        f.feature()
        val model = Fixture.Model("""{"verdicts":[{"id":"F1","verdict":"real","why":"A null name throws here.","line":"h3"}]}""")
        val analysis = f.manager(model.models()).analysis
        runBlocking {
            val found = analysis.analysis("main", "feature").findings.single()
            assertEquals(listOf("syntax", "kotlin-not-null", "src/Names.kt", "3"), listOf(found.analyzer, found.rule, found.file, "${found.line}"))
            val triaged = analysis.triage("main", "feature")
            assertEquals(listOf("real", "A null name throws here.", "3"), triaged.findings.single().let { listOf(it.verdict, it.why, "${it.fixLine}") })
            // The triage result records the model name from the test settings.
            assertEquals("test-model", triaged.model)
        }
    }

    @Test
    fun `a rule the approved profile switches off is muted, and triage is refused with AI off`() = Fixture(dir).use { f ->
        f.feature()
        val manager = f.manager()
        runBlocking {
            // The approved choice switches "syntax/kotlin-not-null" off, so the report's findings
            // are empty and muted counts the one hidden finding.
            manager.tuning.approveProfile(RuleProfileRequest(listOf(RuleChoiceRequest("syntax/kotlin-not-null", "off", "detekt.yml", 3))))
            val report = manager.analysis.analysis("main", "feature")
            assertEquals(emptyList(), report.findings)
            assertEquals(1, report.muted)
            // Triage needs a model, so with the default OFF models it fails with code AI_OFF.
            assertEquals("AI_OFF", assertFailsWith<AiFailure> { manager.analysis.triage("main", "feature") }.code)
        }
    }
}
