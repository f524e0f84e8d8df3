package com.altatix.workspace

import com.altatix.codemap.PathRules

/** Finds the tests of a name among the indexed files: test files named after it, and tests that mention it. */
class TestFinder(private val index: CodeIndex) {

    /**
     * The tests of each of [names]: at most [hits] test files per name (those named after it
     * first), and at most [lines] matching lines per test that mentions it.
     */
    fun findAll(names: Set<String>, hits: Int, lines: Int): Map<String, TestHits> {
        val tests = index.paths().filter { PathRules.category(it, true) == "test" }
        // Kept across names, so each test file is read at most once per call.
        val texts = HashMap<String, List<String>>()
        return names.associateWith { name ->
            val named = tests.filter { stem(it).equals(name, ignoreCase = true) }.take(hits)
            val word = Regex("\\b${Regex.escape(name)}\\b")
            // The sequence is lazy, so test files are read only until enough mentions are found.
            val mentioning = tests.asSequence()
                .filter { it !in named }
                .map { test ->
                    val text = texts.getOrPut(test) { index.file(test).toString(Charsets.UTF_8).lines() }
                    val found = text.withIndex().filter { word.containsMatchIn(it.value) }.take(lines)
                    Mention(test, found.map { it.value }, found.map { it.index + 1 })
                }
                .filter { it.lines.isNotEmpty() }
                .take(hits - named.size)
                .toList()
            TestHits(named, mentioning)
        }
    }

    /** A test file's name without its extension and test affix: `FooTest.kt`, `test_foo.py`, `foo.spec.ts` → `Foo`, `foo`. */
    private fun stem(path: String): String =
        path.substringAfterLast('/').substringBefore('.').replace(AFFIX, "")

    private companion object {
        val AFFIX = Regex("^test_|_test$|Tests?$|Spec$|IT$")
    }
}
