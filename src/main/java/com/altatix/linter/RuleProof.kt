package com.altatix.linter

/** Checks a rule against itself: it must be complete and flag its own examples, no more and no less. */
object RuleProof {
    /** Why [rule] cannot be kept, in phrases a person reads; empty when it holds. */
    fun problems(rule: LintRule): List<String> = buildList {
        if (rule.id.isBlank()) add("it has no id")
        if (rule.title.isBlank()) add("it has no title")
        if (rule.message.isBlank()) add("it has no message")
        if (rule.severity !in LintRule.SEVERITIES) {
            add("its severity '${rule.severity}' is not one of ${LintRule.SEVERITIES.joinToString()}")
        }
        if (rule.check.matches("")) add("it flags an empty line, so it would flag every file")
        rule.examples.match.filterNot { rule.check.matches(it) }.forEach { add("it does not flag its example `$it`") }
        rule.examples.pass.filter { rule.check.matches(it) }.forEach { add("it flags `$it`, which it should leave alone") }
    }
}
