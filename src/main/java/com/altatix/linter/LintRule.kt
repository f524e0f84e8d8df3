package com.altatix.linter

import com.altatix.linter.check.Check

/** One of the folder's own rules: what it flags, where, and the lines that prove it. */
data class LintRule(
    val id: String,
    val title: String,
    /** One of [SEVERITIES]. */
    val severity: String,
    /** What a finding tells the author. */
    val message: String,
    val check: Check,
    val scope: RuleScope,
    val examples: RuleExamples,
    /** The sentence the rule was written from. */
    val sentence: String,
) {
    companion object {
        /** The severities a rule may have, worst first. */
        val SEVERITIES: Set<String> = linkedSetOf("blocker", "concern", "question", "nit")
    }
}
