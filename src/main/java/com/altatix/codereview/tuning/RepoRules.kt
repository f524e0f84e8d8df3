package com.altatix.codereview.tuning

/** Per-repo rule tuning persisted as one document: the [profile] plus the [custom] rules.
 *  Serialized whole into `repo_rules.document`. */
data class RepoRules(
    val profile: RuleProfile? = null,
    val custom: List<CustomRule> = emptyList(),
)
