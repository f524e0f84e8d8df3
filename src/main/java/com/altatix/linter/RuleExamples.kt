package com.altatix.linter

/** Lines a rule must flag ([match]) and lines it must leave alone ([pass]). */
data class RuleExamples(val match: List<String> = emptyList(), val pass: List<String> = emptyList())
