package com.altatix.codereview.tuning

/** Reads and writes the per-repo (workspace-keyed) rules: the tech-stack profile + custom rules. */
interface RepoRuleStore {

    fun get(workspace: String): RepoRules

    fun put(workspace: String, rules: RepoRules)
}
