/*
 * Tests the source index on two levels. SourceScanner.declarations must return start and end lines
 * for Kotlin and Python declarations while ignoring braces and indentation that appear inside
 * strings and comments. WorkspaceManager, built over a temporary directory, must skip paths listed
 * in .gitignore, link each call to the smallest declaration that encloses it, and describe each
 * call site: the caller, what happens to the result, and whether the call sits in a loop or a
 * branch.
 */
package com.altatix.workspace

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceScanner
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CodeIndexTest {

    private fun spans(language: Language, text: String) =
        SourceScanner.declarations(language, text.trimIndent()).map { "${it.owner}.${it.name} ${it.kind} ${it.startLine}-${it.endLine}" }

    @Test
    fun `a declaration ends where its body closes, braces in strings and comments aside`() {
        val kotlin = """
            class Box(
                val size: Int,
            ) : Shape {
                fun area(): Int {
                    val open = "{ not a brace" // nor } this
                    return size * size
                }

                fun twice() =
                    area() * 2

                companion object {
                    fun of(size: Int) = Box(size)
                }
            }
            fun top() = Box(1)
        """
        assertEquals(
            listOf(
                ".Box class 1-15", "Box.area method 4-7", "Box.twice method 9-10",
                "Box.Companion object 12-14", "Box.Companion.of method 13-13", ".top function 16-16",
            ),
            spans(Language.KOTLIN, kotlin),
        )
        val python = """
            class Box:
                def area(self):
                    ""${'"'}A docstring
            that dedents.""${'"'}
                    return self.size

            # a comment
            def top():
                return Box()
        """
        assertEquals(
            listOf(".Box class 1-5", "Box.area method 2-5", ".top function 8-9"),
            spans(Language.PYTHON, python),
        )
    }

    @Test
    fun `a call belongs to the smallest declaration around it, in its loops and branches`(@TempDir dir: Path) {
        // build/ is ignored, so its own load() calling helper() adds no edge and no file to the
        // tree.
        Files.writeString(dir.resolve(".gitignore"), "build/\n")
        Files.createDirectories(dir.resolve("build"))
        Files.writeString(dir.resolve("build/Out.kt"), "fun load() = helper()\n")
        Files.writeString(
            dir.resolve("Main.kt"),
            """
            class Main {
                fun run(items: List<Int>) {
                    val first = helper()
                    for (item in items) {
                        if (item > first) {
                            helper()
                        }
                    }
                }
            }

            fun helper(): Int = 1
            """.trimIndent(),
        )
        val workspace = WorkspaceManager(dir)
        assertEquals(listOf(".gitignore", "Main.kt"), runBlocking { workspace.tree().files })

        val helper = workspace.outline("Main.kt").single { it.name == "helper" }
        val run = workspace.outline("Main.kt").single { it.name == "run" }
        assertEquals(listOf(3, 6), workspace.edges(helper.id, outgoing = false).map { it.line })
        assertTrue(workspace.edges(run.id, outgoing = true).all { it.to == helper.id && it.from == run.id })
        assertEquals("run()", workspace.node(run.id)?.label)

        val sites = workspace.index.references(helper.id).sites
        // Each caller is named by its owner and signature, and both sites resolve to run rather
        // than to Main.
        assertEquals(listOf("Main.run()", "Main.run()"), sites.map { it.caller })
        // An unused result is reported as an empty string.
        assertEquals(listOf("assigned to first", ""), sites.map { it.result })
        assertEquals(listOf(false, true), sites.map { it.inLoop })
        assertEquals(listOf(false, true), sites.map { it.conditional })
    }
}
