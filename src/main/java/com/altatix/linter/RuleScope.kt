package com.altatix.linter

import com.altatix.staticanalysis.TestFiles

/**
 * The files a rule reads: those matching one of the [include] globs (every file when empty), tests
 * only when [tests] is true, everything but tests when false.
 */
data class RuleScope(val include: List<String> = emptyList(), val tests: Boolean? = null) {
    private val globs = include.map(::regex)

    /** Whether the rule reads the file at [path], relative to the folder. */
    fun covers(path: String): Boolean =
        (globs.isEmpty() || globs.any { it.matches(path) }) && (tests == null || TestFiles.isTest(path) == tests)

    /** A glob as a regex: `**` crosses folders (`**` followed by `/` may match nothing), `*` and `?` do not. */
    private fun regex(glob: String): Regex {
        val out = StringBuilder()
        var i = 0
        while (i < glob.length) {
            when {
                glob.startsWith("**/", i) -> out.append("(?:.*/)?").also { i += 2 }
                glob.startsWith("**", i) -> out.append(".*").also { i++ }
                glob[i] == '*' -> out.append("[^/]*")
                glob[i] == '?' -> out.append("[^/]")
                else -> out.append(Regex.escape(glob[i].toString()))
            }
            i++
        }
        return Regex(out.toString(), RegexOption.IGNORE_CASE)
    }
}
