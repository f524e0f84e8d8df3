package com.altatix.staticanalysis

/** Tells test files from the rest by their path, the way common test runners name them. */
object TestFiles {
    /** Folders whose files are tests. */
    private val FOLDERS = setOf("test", "tests", "__tests__", "spec", "specs")

    /** File names of tests: FooTest.kt, FooTests.java, FooSpec.scala, foo_test.go, test_foo.py, foo.test.ts, foo.spec.js, foo_spec.rb. */
    private val NAMES = Regex("""(.+(Tests?|Spec)\.\w+|.+_(test|spec)\.\w+|test_.+\.py|.+\.(test|spec)\.\w+)""")

    /** Whether [path] is a test file. */
    fun isTest(path: String): Boolean {
        val parts = path.replace('\\', '/').split('/')
        return parts.dropLast(1).any { it.lowercase() in FOLDERS } || NAMES.matches(parts.last())
    }
}
