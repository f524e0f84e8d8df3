/*
 * Tests the delivery retro built over a week's pull requests read through the GitHub host. retro()
 * counts patterns and leaves every section unwritten. write() asks the model only for the named
 * sections and keeps only the points shown to survive. The retro reads the week through the lambda
 * given to DeliveryRetros, so the host's history must be read and settled before counting
 * succeeds. The model is a scripted reply, and its recorded requests show what the prompt carried.
 */
package com.altatix.codereview.github.retro

import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.Fixture
import com.altatix.codereview.github.GitHubHost
import com.altatix.codereview.github.weekPulls
import com.altatix.codereview.github.widgets
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class DeliveryRetrosTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the retro counts the week's patterns and the model writes its sections citing them`() = Fixture(dir).use { f ->
        val host = f.manager(env = f.widgets(weekPulls())).host
        // The second point cites only R1; it is the one the written section drops.
        val model = Fixture.Model(
            """{"well":[{"title":"Throughput held","detail":"#1 merged, as one did the week before.","cites":["T1","R1"]},""" +
                """{"title":"Uncited","detail":"Rests on nothing.","cites":["R1"]}]}""",
        )
        // The week is supplied as a lambda over end and days, so the retro reads whatever the host
        // holds at call time.
        val retros = DeliveryRetros({ end, days -> host.week(end, days)!! }, model.models(), CoroutineScope(Dispatchers.Default))
        runBlocking {
            // Before the host has read the week's history, the retro is refused rather than
            // counted from partial data.
            val early = assertFailsWith<CodeReviewException> { retros.retro(null, 7) }
            assertEquals("DELIVERY_READING", early.code)
            host.week(refresh = true)
            (host as GitHubHost).histories.settled()
            val counted = retros.retro(null, 7)
            // Pull 3 has a requested reviewer and is not merged, so it is the one waiting.
            assertEquals(listOf(3), counted.patterns.single { it.kind == "waiting" }.pulls)
            // Counting alone writes no section, so every part is still "none".
            assertEquals(listOf("none"), counted.parts.map { it.status }.distinct())

            val written = retros.write(null, 7, listOf("well")).parts.associateBy { it.part }
            assertEquals("ready", written.getValue("well").status)
            // Only the first point survives, and its cite of R1 maps to pull 1.
            assertEquals(listOf("Throughput held" to listOf(1)), written.getValue("well").points.map { it.title to it.pulls })
            // Sections not asked for stay unwritten.
            assertEquals("none", written.getValue("actions").status)
            // The model was asked once, and its prompt listed pull 3 under the label R3 with its
            // title, author and stage.
            assertTrue("R3 \"Pull 3\" by alice: waiting" in model.asked.single().messages().last().toString())
        }
    }
}
