/*
 * Builds a two-commit Git repository in a temporary folder and checks how the change manager reads
 * the range between the commits. It covers the changed-file list, grouping of edits into cases by
 * declaration, per-declaration findings and line spans, a text description and a line diff. It
 * also compares uncommitted work under the name "WORKTREE". peek is called again after cases to
 * show that working out the cases marks them ready.
 */
package com.altatix.changes

import com.altatix.client.response.LineEditResponse
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.io.TempDir

class ChangeManagerTest {

    @TempDir
    lateinit var dir: Path

    private val before = """
        package shop

        class Cart {
            fun total(prices: List<Int>): Int {
                var sum = 0
                for (p in prices) sum += p
                return sum
            }
        }

        fun greet(name: String): String {
            return "Hello, ${'$'}name"
        }
    """.trimIndent() + "\n"

    /**
     * Three edits to before: a guard inside total's loop, a new count method in Cart, and one more
     * level of indent on greet's return line, which changes layout only.
     */
    private val after = before
        .replace("for (p in prices) sum += p", "for (p in prices) if (p > 0) sum += p")
        .replace("    }\n}", "    }\n\n    fun count(prices: List<Int>): Int {\n        return prices.size\n    }\n}")
        .replace("    return \"Hello", "        return \"Hello")

    @Test
    fun `a change between two commits is grouped into cases by the declarations it touches`() = runBlocking {
        val git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()
        val base = commit(git, before, "Add the cart")
        val head = commit(git, after, "Count the cart and skip refunds")
        val changes = ChangeManager(WorkspaceManager(dir))

        val peeked = changes.peek(base, head)
        val file = peeked.changedFiles.single()
        assertEquals("src/Shop.kt" to "modified", file.path to file.status)
        assertEquals(head, peeked.head.sha)

        // The guard and the new method both sit in Cart and form one behavior case; the
        // indent-only edit in greet forms a quiet case.
        val cases = changes.cases(base, head)
        assertEquals(
            listOf("behavior" to "Cart: total, count", "quiet" to "Layout of greet"),
            cases.cases.map { it.kind to it.title })
        assertEquals(true, changes.peek(base, head).casesReady)

        val cart = changes.case(base, head, cases.cases.first().id).changes
        val total = cart.first { it.name == "total" }
        assertEquals(listOf("condition"), total.findings.map { it.code })
        assertEquals(4 to 8, total.head!!.startLine to total.head.endLine)
        assertNotNull(total.symbolId)
        // count is new, so it has no base side.
        assertNull(cart.first { it.name == "count" }.base)

        val text = changes.describe(base, head, cases.cases.first().id)!!
        assertEquals(true, "+ h6         for (p in prices) if (p > 0) sum += p" in text.text)
        // With no case id the description is the head commit's message.
        assertEquals("Count the cart and skip refunds", changes.describe(base, head, null)?.text)

        val diff = changes.diff(base, head, "src/Shop.kt", null)
        assertEquals(LineEditResponse(6, 1, 6, 1), diff.edits.first())
        assertEquals(after, diff.head)

        // Uncommitted work is compared with the base commit.
        dir.resolve("src/Shop.kt").writeText(after.replace("sum += p", "sum += p * 2"))
        // The work tree has no commit, so the head sha is null; only the loop line differs from
        // head, giving one line added and one removed.
        val worktree = changes.peek(head, "WORKTREE")
        assertNull(worktree.head.sha)
        assertEquals(1 to 1, worktree.changedFiles.single().let { it.added to it.removed })

        // A new signature over the same steps is a contract change, not a reordering.
        dir.resolve("src/Shop.kt").writeText(after.replace("greet(name: String)", "greet(name: CharSequence)"))
        // Against head, the only difference is greet's parameter type, so there is a single case
        // whose change carries a contract finding.
        val greet = changes.cases(head, "WORKTREE").cases.single()
        assertEquals(listOf("contract"), changes.case(head, "WORKTREE", greet.id).changes.single().findings.map { it.code })
    }

    /**
     * Writes text to src/Shop.kt, stages everything and commits with a fixed identity and signing
     * off, returning the new commit's sha.
     */
    private fun commit(git: Git, text: String, message: String): String {
        Files.createDirectories(dir.resolve("src"))
        dir.resolve("src/Shop.kt").writeText(text)
        git.add().addFilepattern(".").call()
        val who = PersonIdent("Ada", "ada@example.com")
        return git.commit().setMessage(message).setAuthor(who).setCommitter(who).setSign(false).call().name
    }
}
