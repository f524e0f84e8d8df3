/*
 * Holds rules per workspace in a concurrent map; nothing persists beyond this instance.
 */
package com.altatix.codereview.tuning

import java.util.concurrent.ConcurrentHashMap

/** In-memory [RepoRuleStore]. */
class MemoryRepoRules : RepoRuleStore {

    private val kept = ConcurrentHashMap<String, RepoRules>()

    /**
     * A missing workspace yields a new default that is not stored.
     */
    override fun get(workspace: String): RepoRules = kept[workspace] ?: RepoRules()

    override fun put(workspace: String, rules: RepoRules) {
        kept[workspace] = rules
    }
}
