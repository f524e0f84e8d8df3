/*
 * Tests custom pattern rules kept as JSON files in the folder. draftRule turns a sentence into a
 * rule through the model and tries it on the committed files, reporting matches and problems.
 * saveCustomRule checks the pattern compiles and flags its own match examples before writing
 * .wtfcode/rules/<id>.json. deleteCustomRule removes that file. A later manager reads the rules
 * back from the folder.
 */
package com.altatix.codereview.tuning

import com.altatix.client.request.CustomRuleDraftRequest
import com.altatix.client.request.CustomRuleRequest
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.Fixture
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class CustomRuleTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Only src/a.ts calls fetch in a .ts file; src/b.ts uses the client, and notes.md mentions
     * fetch but has another extension.
     */
    private val files = mapOf("src/a.ts" to "const r = fetch(\"/x\")\n", "src/b.ts" to "const r = api.get(\"/x\")\n", "notes.md" to "fetch(it)\n")

    @Test
    fun `a sentence becomes a rule that is tried on the folder, written into it and deleted`() = Fixture(dir).use { f ->
        f.commit("Start", files)
        // The model's reply is the rule as JSON, with the pattern's backslashes escaped.
        val model = Fixture.Model(
            """{"id":"no-raw-fetch","title":"Raw fetch","severity":"concern","pattern":"\\bfetch\\(",""" +
                """"message":"Use the api client.","extensions":[".ts"],"tests":null,"match":["fetch(url)"],"pass":["api.get(url)"]}""",
        )
        runBlocking {
            val tuning = f.manager(model.models()).tuning
            val draft = tuning.draftRule(CustomRuleDraftRequest("Calls go through the api client, not fetch."))
            assertEquals("no-raw-fetch" to listOf(".ts"), draft.rule.id to draft.rule.extensions)
            assertEquals(listOf("src/a.ts" to 1), draft.matches.map { it.path to it.line })
            assertEquals(emptyList(), draft.problems)

            val rule = draft.rule
            // A rule file already there keeps its permissions when the rule is written over it.
            val file = f.root.resolve(".wtfcode/rules/no-raw-fetch.json")
            // A placeholder file is written at the rule's path before saving, so the save
            // overwrites an existing file.
            f.write(mapOf(".wtfcode/rules/no-raw-fetch.json" to "{}\n"))
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"))
            val saved = tuning.saveCustomRule(CustomRuleRequest(
                rule.id, rule.title, rule.severity, rule.pattern, rule.message, rule.extensions, rule.tests, rule.sentence,
                match = listOf("fetch(url)"), pass = listOf("api.get(url)"),
            ))
            // Writing the rule over the file kept its permissions.
            assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))
            // The pattern is stored JSON-escaped, so each backslash appears doubled in the file.
            assertTrue("\\\\bfetch\\\\(" in Files.readString(file))
            assertEquals(listOf("no-raw-fetch"), saved.custom.map { it.id })
            // A fresh manager finds the rule by reading the folder.
            assertEquals(listOf("no-raw-fetch"), f.manager().tuning.repoRules().custom.map { it.id })

            assertEquals(emptyList(), tuning.deleteCustomRule("no-raw-fetch").custom)
            // Deleting the rule removes its file.
            assertFalse(Files.exists(file))
        }
    }

    @Test
    fun `a custom rule whose pattern fails its own examples or does not compile is refused`() = Fixture(dir).use { f ->
        f.commit("Start", files)
        runBlocking {
            val tuning = f.manager().tuning
            // The first request's pattern compiles but does not flag its own match example; the
            // second pattern has an unclosed group and does not compile.
            val refused = listOf(
                CustomRuleRequest(title = "Raw fetch", pattern = "\\bfetch\\(", message = "Use the api client.", match = listOf("api.get(url)")),
                CustomRuleRequest(title = "Raw fetch", pattern = "fetch(", message = "Use the api client."),
            ).map { assertFailsWith<CodeReviewException> { tuning.saveCustomRule(it) } }
            assertEquals(listOf("RULE_INVALID", "RULE_INVALID"), refused.map { it.code })
            // The message names the example the pattern failed to flag.
            assertTrue("does not flag its example `api.get(url)`" in refused.first().message)
            // Neither refused save created the rules folder.
            assertFalse(Files.exists(f.root.resolve(".wtfcode/rules")))
        }
    }
}
