package com.altatix.codereview.tuning

/** The per-repo tech-stack profile: the chosen [rules], the recommended [linters], the [hashes] of
 *  the files it was based on, and the [model] that produced it. [approvedAt] defaults to 0. */
data class RuleProfile(
    val rules: List<RuleChoice> = emptyList(),
    val linters: List<String> = emptyList(),
    val hashes: Map<String, String> = emptyMap(),
    val model: String? = null,
    val approvedAt: Long = 0L,
)
