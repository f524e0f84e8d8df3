package com.altatix.workspace.tool

import com.altatix.chatagent.ToolContext
import com.altatix.client.Json
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals

/**
 * Builds a chain of files where each function calls the next one inward
 * (farther→far→outer→middle→core), plus a test calling middle(). DescribeImpactTool must list the
 * files that call into src/Core.kt, nearest first, up to 3 calls away. Test files appear in their
 * own section and are not counted in the file total of the summary. When there is no project map,
 * the tool answers with the summary "No project map".
 */
class DescribeImpactToolTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Parent directories are created first because the test file sits in src/test, which does not
     * exist yet.
     */
    private fun write(path: String, text: String) {
        val file = dir.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text.trimIndent())
    }

    @Test
    fun `the callers up to three calls away, by file, and the tests among them`() {
        write("src/Core.kt", "fun core() = 1\n")
        write("src/Middle.kt", "fun middle() = core() + 1\n")
        write("src/Outer.kt", "fun outer() = middle()\n")
        write("src/Far.kt", "fun far() = outer()\n")
        // farther() is 4 calls from core(), so src/Farther.kt is beyond the limit and missing from
        // the answer.
        write("src/Farther.kt", "fun farther() = far()\n")
        // adds() reaches core through middle(), which makes it 2 calls away.
        write(
            "src/test/MiddleTest.kt",
            """
            class MiddleTest {
                fun adds() = check(middle() == 2)
            }
            """,
        )
        val facts = ProjectMapFacts.of(WorkspaceManager(dir))
        // The facts are supplied through a lambda; the last check passes one that returns null.
        val tool = DescribeImpactTool { facts }
        val answer = runBlocking { tool.call(Json.mapper.readTree("""{"files": ["src/Core.kt"]}"""), ToolContext("test")) }
        assertEquals(
            """
            What calls into src/Core.kt, up to 3 calls away (files, the nearest first):
            src/Middle.kt (1 call away): middle()
            src/Outer.kt (2 calls away): outer()
            src/Far.kt (3 calls away): far()
            Tests that reach it:
            src/test/MiddleTest.kt (2 calls away): MiddleTest.adds()
            """.trimIndent(),
            answer.text,
        )
        assertEquals("Reaches 3 files; test files: 1", answer.summary)
        val none = runBlocking { DescribeImpactTool { null }.call(Json.mapper.readTree("{}"), ToolContext("test")) }
        assertEquals("No project map", none.summary)
    }
}
