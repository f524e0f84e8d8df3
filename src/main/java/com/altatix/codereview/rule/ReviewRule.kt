package com.altatix.codereview.rule

import org.eclipse.jgit.ignore.FastIgnoreRule

/**
 * A review rule. Rules with an empty [paths] list apply everywhere; others
 * scope themselves with gitignore-style [paths] patterns. Patterns that fail
 * to parse are ignored.
 */
data class ReviewRule(
    val id: String,
    val title: String,
    val text: String,
    val paths: List<String> = emptyList(),
    val enabled: Boolean = true,
) {
    private val patterns: List<FastIgnoreRule> by lazy {
        paths.mapNotNull { p -> runCatching { FastIgnoreRule(p) }.getOrNull() }
    }

    /** True when the rule applies to a single changed path. */
    fun appliesTo(path: String): Boolean =
        paths.isEmpty() || patterns.any { it.isMatch(path, false) }
}
