/*
 * Tests the team review rules kept for the folder. saveRule adds a rule, or replaces the rule with
 * the same id, after checking its text and id. A later manager over the same data reads the rules
 * back, so they are stored rather than held in memory. deleteRule returns the rules left. A
 * refused save stores nothing.
 */
package com.altatix.codereview.rule

import com.altatix.client.request.ReviewRuleRequest
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.Fixture
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class RuleTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `team rules are kept for the folder, changed by id and deleted`() = Fixture(dir).use { f ->
        runBlocking {
            // No title is given, so the stored title comes from the text's first line.
            f.manager().rules.saveRule(ReviewRuleRequest(text = "Endpoints check the caller's role.\nSee docs/auth.md.", paths = listOf("src/api/**")))
            f.manager().rules.saveRule(ReviewRuleRequest(title = "No raw SQL", text = "Queries go through the repositories."))

            // Another manager over the same data reads them back.
            val rules = f.manager().rules
            // The two rules have different titles, so keying by title loses none.
            val kept = rules.rules().associateBy { it.title }
            // Untitled, a rule is named by its first line.
            val api = kept.getValue("Endpoints check the caller's role.")
            val sql = kept.getValue("No raw SQL")
            assertEquals(listOf("src/api/**"), api.paths)

            // Saving with an existing id changes that rule instead of adding a new one; here it is
            // switched off.
            rules.saveRule(ReviewRuleRequest(id = sql.id, title = sql.title, text = sql.text, enabled = false))
            val left = rules.deleteRule(api.id)
            // Deleting one rule leaves only the disabled rule, under its old id and title.
            assertEquals(listOf(Triple(sql.id, sql.title, false)), left.map { Triple(it.id, it.title, it.enabled) })
        }
    }

    @Test
    fun `a rule with no text, too long or of a stale id is refused`() = Fixture(dir).use { f ->
        runBlocking {
            val rules = f.manager().rules
            // The three requests are refused for whitespace-only text, text one character over the
            // limit, and an id no rule has.
            val refused = listOf(
                ReviewRuleRequest(title = "Empty", text = "  \n "),
                ReviewRuleRequest(text = "x".repeat(RuleService.MAX_TEXT + 1)),
                ReviewRuleRequest(id = "gone", text = "Name things well."),
            ).map { assertFailsWith<CodeReviewException> { rules.saveRule(it) }.code }
            assertEquals(listOf("RULE_EMPTY", "RULE_LONG", "RULE_UNKNOWN"), refused)
            // No refused request stored anything.
            assertEquals(emptyList(), rules.rules())
        }
    }
}
