package com.altatix.staticanalysis

import com.altatix.staticanalysis.pattern.PatternRule

/** A folder's tuning of the analysis, applied to every report. */
data class RuleSettings(
    /** Rule keys (`analyzer/rule`) whose findings are dropped. */
    val off: Set<String> = emptySet(),
    /** Rule key to the severity its findings take instead of their own. */
    val severity: Map<String, String> = emptyMap(),
    /** A person's own rules, run as one more analyzer. */
    val custom: List<PatternRule> = emptyList(),
) {
    companion object {
        /** No tuning: every rule on, at its own severity. */
        val NONE = RuleSettings()
    }
}
