/*
 * Runs StaticAnalysis over one changed file held in memory and checks the report it returns.
 * RuleSettings can switch a rule off (counted in muted), give a rule a new severity, or add a
 * pattern rule that reports under the "custom" analyzer. An analyzer that throws does not stop the
 * run: its name and error message go into failed. Without settings, the built-in rules report at
 * their own severity, and a finding is kept only on the lines listed as added.
 */
package com.altatix.staticanalysis

import com.altatix.staticanalysis.pattern.PatternRule
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class StaticAnalysisTest {

    private val file = ChangedFile(
        "src/api.ts",
        listOf(
            "export function load(id: any) {",
            "  console.log(id)",
            "  // TODO cache this",
            "  return fetch(id)",
            "}",
        ),
        // line 1 is old: only the added lines are read
        setOf(2, 3, 4),
    )

    /**
     * The files are given in memory, so root, headSha and repository are placeholders the
     * analyzers do not need for these checks.
     */
    private fun input(rules: RuleSettings) =
        AnalysisInput(files = listOf(file), root = Path.of("."), rules = rules, headSha = "WORKTREE", repository = "")

    /**
     * It throws from analyze through error(), so the report should show "Broken: no parser" while
     * the other analyzers still run.
     */
    private val broken = object : Analyzer {
        override val id = "broken"
        override val name = "Broken"
        override fun stamp(input: AnalysisInput) = ""
        override suspend fun analyze(input: AnalysisInput): Analyzer.Result = error("no parser")
    }

    @Test
    fun `settings switch a rule off, re-grade one and add a custom rule`() = runBlocking {
        val rules = RuleSettings(
            off = setOf("debug/todo"),
            severity = mapOf("debug/console-log" to "blocker"),
            custom = listOf(
                PatternRule("no-fetch", "Raw fetch", "concern", Regex("""\bfetch\("""), "Use the api client.", setOf(".ts"), custom = true),
            ),
        )
        val report = StaticAnalysis(Analyzers.builtIn() + broken).run(input(rules))

        assertEquals(
            listOf("debug/console-log@2:blocker", "custom/no-fetch@4:concern"),
            report.findings.map { "${it.analyzer}/${it.rule}@${it.line}:${it.severity}" },
        )
        assertEquals(1, report.muted)
        assertEquals(listOf("Broken: no parser"), report.failed)
        // ran lists every built-in analyzer plus "Custom rules"; the failing analyzer is left out.
        assertEquals(Analyzers.builtIn().map { it.name } + "Custom rules", report.ran)
    }

    @Test
    fun `without settings every built-in rule reports at its own severity`() = runBlocking {
        val report = StaticAnalysis(Analyzers.builtIn()).run(input(RuleSettings.NONE))

        assertEquals(
            listOf("debug/console-log@2:nit", "debug/todo@3:nit"),
            report.findings.map { "${it.analyzer}/${it.rule}@${it.line}:${it.severity}" },
        )
        assertEquals(0, report.muted)
    }
}
