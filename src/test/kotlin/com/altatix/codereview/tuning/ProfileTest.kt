/*
 * Exercises the rule-tuning flow on a temporary repository built by Fixture: a scripted model
 * reply is turned into a proposed profile, a person's approval is saved, and later reads report
 * whether the profile is stale. Each test commits the eslint text below, asks a manager for its
 * tuning service and runs the suspending calls inside runBlocking. The first test also shows that
 * an approved profile outlives its manager and that clearing it is saved too. The last test checks
 * the error code that approval gives for each kind of bad choice, and that a refused approval
 * saves no profile.
 */
package com.altatix.codereview.tuning

import com.altatix.client.request.RuleChoiceRequest
import com.altatix.client.request.RuleProfileRequest
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.Fixture
import dev.langchain4j.data.message.UserMessage
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ProfileTest {
    /**
     * JUnit supplies a fresh directory per test, so one test's saved profile cannot leak into
     * another.
     */
    @TempDir
    lateinit var dir: Path

    private val eslint = "{\n  \"rules\": {\n    \"eqeqeq\": \"off\",\n    \"no-console\": \"error\"\n  }\n}\n"

    @Test
    fun `the linter setup is read into a profile a person approves, keeps and clears`() = Fixture(dir).use { f ->
        f.commit("Start", mapOf(".eslintrc.json" to eslint, "src/app.ts" to "export const a = 1\n"))
        // The scripted reply proposes three rules, and the third is one the last test shows
        // approval refusing as RULE_UNKNOWN; the proposal keeps only the first two and counts the
        // third in dropped.
        val model = Fixture.Model(
            """{"linters":["ESLint"],"rules":[
              {"rule":"syntax/loose-equality","action":"off","file":".eslintrc.json","line":3,"why":"eqeqeq is off."},
              {"rule":"debug/console-log","action":"concern","file":".eslintrc.json","line":4,"why":"no-console is an error."},
              {"rule":"style/made-up","action":"off","file":".eslintrc.json","line":3}]}""",
        )
        runBlocking {
            val tuning = f.manager(model.models()).tuning
            // Only the eslint file is recognised as linter setup; src/app.ts is not listed.
            assertEquals(listOf(".eslintrc.json" to "ESLint"), tuning.repoRules().linters.map { it.path to it.linter })

            val proposal = tuning.proposeProfile()
            // The proposal makes exactly one model request, and its final user message quotes the
            // config with an "L<n>" line prefix, which is what the model's line citations refer
            // to.
            assertTrue("L3      \"eqeqeq\": \"off\"," in (model.asked.single().messages().last() as UserMessage).singleText())
            assertEquals(listOf("syntax/loose-equality" to "off", "debug/console-log" to "concern"), proposal.rules.map { it.rule to it.action })
            assertEquals(1, proposal.dropped.size)

            tuning.approveProfile(RuleProfileRequest(
                proposal.rules.map { RuleChoiceRequest(it.rule, it.action, it.file, it.line, it.why) }, proposal.linters, proposal.model,
            ))
            // Another manager over the same data finds the profile kept.
            val kept = f.manager().tuning.repoRules().profile!!
            // The kept profile reports each rule's current value as "nit", which is not the
            // approved action.
            assertEquals(listOf("syntax/loose-equality" to "nit", "debug/console-log" to "nit"), kept.rules.map { it.rule to it.current })
            assertEquals("test-model" to false, kept.model to kept.stale)

            // Clearing returns a state with no profile, and a new manager confirms the removal was
            // saved.
            assertNull(tuning.clearProfile().profile)
            assertNull(f.manager().tuning.repoRules().profile)
        }
    }

    @Test
    fun `a profile is stale once the configuration it cites is edited`() = Fixture(dir).use { f ->
        f.commit("Start", mapOf(".eslintrc.json" to eslint))
        runBlocking {
            val tuning = f.manager().tuning
            // Approval needs no proposal or model, only a choice that cites a real config line.
            tuning.approveProfile(RuleProfileRequest(listOf(RuleChoiceRequest("syntax/loose-equality", "off", ".eslintrc.json", 3))))
            f.write(mapOf(".eslintrc.json" to eslint.replace("\"off\"", "\"warn\"")))
            assertTrue(tuning.repoRules().profile!!.stale)
        }
    }

    @Test
    fun `an approved choice outside the catalog, changing nothing or citing no line is refused`() = Fixture(dir).use { f ->
        f.commit("Start", mapOf(".eslintrc.json" to eslint))
        runBlocking {
            val tuning = f.manager().tuning
            val refused = listOf(
                RuleChoiceRequest("style/made-up", "off", ".eslintrc.json", 3),
                RuleChoiceRequest("syntax/loose-equality", "nit", ".eslintrc.json", 3),
                RuleChoiceRequest("syntax/loose-equality", "silent", ".eslintrc.json", 3),
                RuleChoiceRequest("syntax/loose-equality", "off", ".eslintrc.json", 7),
                RuleChoiceRequest("syntax/loose-equality", "off", "src/app.ts", 1),
            ).map { choice -> assertFailsWith<CodeReviewException> { tuning.approveProfile(RuleProfileRequest(listOf(choice))) }.code }
            assertEquals(listOf("RULE_UNKNOWN", "RULE_ACTION", "RULE_ACTION", "RULE_UNCITED", "RULE_UNCITED"), refused)
            assertNull(tuning.repoRules().profile)
        }
    }
}
