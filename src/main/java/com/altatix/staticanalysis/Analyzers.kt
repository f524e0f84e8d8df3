/*
 * Holds each built-in line rule with the lint it follows, grouped into four families (syntax,
 * debug, security, tests) in one catalog list of family id, display name and entries. builtIn
 * turns each family into a PatternAnalyzer under the family id. That analyzer stamps its findings
 * with the id, so a finding's `analyzer/rule` key is the same key catalog lists with each rule's
 * default severity and source lint. Because both functions read the same list, the keys shown to a
 * person match the keys RuleSettings uses to switch rules off or re-grade them.
 */
package com.altatix.staticanalysis

import com.altatix.staticanalysis.pattern.PatternAnalyzer
import com.altatix.staticanalysis.pattern.PatternRule

/**
 * The built-in analyzers: a short catalog of line rules over added lines, each following an
 * established lint, keyed `analyzer/rule`.
 */
object Analyzers {

    /** One built-in rule: the line rule and the lint it follows. */
    private class Entry(val rule: PatternRule, val source: String)

    /**
     * Rules given this set read both JavaScript and TypeScript files. PatternRule adds the dot and
     * lowercases each extension, so `Foo.TSX` matches `tsx`. The `mts` and `cts` extensions are
     * not in the set, so files ending in them are not read.
     */
    private val JS = setOf("js", "jsx", "mjs", "cjs", "ts", "tsx")
    /**
     * Rules given this set skip plain JavaScript: a `.js` file ends in neither `.ts` nor `.tsx`,
     * while `foo.d.ts` still matches `.ts`.
     */
    private val TS = setOf("ts", "tsx")

    /**
     * The pattern is compiled here, so a malformed regex throws when this object is first used,
     * not when a rule runs. An empty extension set reads every file, and a null [tests] reads test
     * and non-test files alike. For example, console-log has tests = false, so
     * `src/__tests__/a.js` is skipped because of its folder, while `src/app.js` is read.
     */
    private fun rule(
        id: String,
        title: String,
        severity: String,
        pattern: String,
        message: String,
        extensions: Set<String>,
        source: String,
        tests: Boolean? = null,
    ) = Entry(PatternRule(id, title, severity, Regex(pattern), message, extensions, tests), source)

    /** Analyzer id and name to its rules. */
    private val CATALOG: List<Triple<String, String, List<Entry>>> = listOf(
        Triple(
            "syntax", "Language pitfalls",
            listOf(
                rule("ts-any", "Explicit any", "concern", """(:\s*any\b|\bas\s+any\b|<any>)""",
                    "`any` switches type checking off for this value; name the type, or use `unknown` and narrow it.",
                    TS, "@typescript-eslint/no-explicit-any"),
                rule("ts-ignore", "Type error silenced", "concern", """@ts-(ignore|nocheck)\b""",
                    "This comment hides a type error instead of fixing it; prefer `@ts-expect-error` with a reason.",
                    JS, "@typescript-eslint/ban-ts-comment"),
                rule("loose-equality", "Loose equality", "nit", """(?<![=!<>])[=!]=(?!=)""",
                    "`==` and `!=` convert types before comparing; use `===` or `!==`.",
                    JS, "eslint eqeqeq"),
                rule("kotlin-not-null", "Not-null assertion", "question", """[\w)\]]!!""",
                    "`!!` throws when the value is null; handle the null case or say why it cannot happen.",
                    setOf("kt", "kts"), "detekt UnsafeCallOnNullableType"),
            ),
        ),
        Triple(
            "debug", "Leftover debugging",
            listOf(
                rule("console-log", "Console output", "nit", """\bconsole\.(log|debug|trace)\(""",
                    "Debug output left in the code; remove it or use the project's logger.",
                    JS, "eslint no-console", tests = false),
                rule("debugger", "Debugger statement", "concern", """^\s*debugger\s*;?\s*$""",
                    "A `debugger` statement stops the program wherever developer tools are open.",
                    JS, "eslint no-debugger"),
                rule("python-print", "Print call", "nit", """^\s*print\(""",
                    "A `print` left in the code; use logging, or remove it.",
                    setOf("py"), "flake8-print T201 (Ruff)", tests = false),
                rule("todo", "Unfinished work", "nit", """\b(TODO|FIXME|XXX)\b""",
                    "The change leaves work marked for later; make sure it is tracked.",
                    emptySet(), "eslint no-warning-comments"),
            ),
        ),
        Triple(
            "security", "Secrets and risky calls",
            listOf(
                rule("private-key", "Private key", "blocker", """-----BEGIN ([A-Z]+ )?PRIVATE KEY-----""",
                    "A private key is committed; remove it and rotate the key.",
                    emptySet(), "gitleaks private-key"),
                rule("aws-key", "AWS access key", "blocker", """\b(AKIA|ASIA)[0-9A-Z]{16}\b""",
                    "An AWS access key id is committed; remove it and rotate the key.",
                    emptySet(), "gitleaks aws-access-token"),
                rule("shell-true", "Shell command", "concern", """\bshell\s*=\s*True\b""",
                    "`shell=True` runs the command through a shell, open to injection; pass a list of arguments.",
                    setOf("py"), "bandit B602 (Ruff S602)"),
            ),
        ),
        Triple(
            "tests", "Test hygiene",
            listOf(
                rule("focused", "Focused test", "blocker", """\b(describe|it|test)\.only\(|\bf(it|describe)\(""",
                    "A focused test makes the runner skip every other test.",
                    JS, "eslint-plugin-jest no-focused-tests", tests = true),
            ),
        ),
    )

    /** The built-in analyzers, one per rule family. */
    fun builtIn(): List<Analyzer> =
        CATALOG.map { (id, name, entries) -> PatternAnalyzer(id, name, entries.map { it.rule }) }

    /** Every built-in rule, keyed `analyzer/rule`, with its default severity and the lint it follows. */
    fun catalog(): List<RuleInfo> =
        CATALOG.flatMap { (id, _, entries) ->
            entries.map { RuleInfo("$id/${it.rule.id}", it.rule.title, it.rule.severity, it.source) }
        }
}
