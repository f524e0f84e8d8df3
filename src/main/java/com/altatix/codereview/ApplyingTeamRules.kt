/*
 * Wraps a RuleService as a function from a collection of paths to the ReviewRule list its applying
 * call returns.
 */
package com.altatix.codereview

import com.altatix.codereview.rule.ReviewRule
import com.altatix.codereview.rule.RuleService

/** Reference to [RuleService.applying]. */
internal class ApplyingTeamRules(
    private val receiver: RuleService,
) : (Collection<String>) -> List<ReviewRule> {
    /**
     * Each call goes straight to the service, so results follow its current state.
     */
    override fun invoke(paths: Collection<String>): List<ReviewRule> = receiver.applying(paths)
}
