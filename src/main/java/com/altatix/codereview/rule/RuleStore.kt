package com.altatix.codereview.rule

/** The team rule backend. Fetches one folder's rules and writes against it. */
interface RuleStore {

    fun rules(workspace: String): List<ReviewRule>

    fun save(workspace: String, rule: ReviewRule)

    fun delete(workspace: String, id: String): Boolean
}
