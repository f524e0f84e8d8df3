/*
 * Wraps a RuleTuningService as a function from a root string to its RuleSettings.
 */
package com.altatix.codereview

import com.altatix.codereview.tuning.RuleTuningService
import com.altatix.staticanalysis.RuleSettings

/** Reference to [RuleTuningService.settings]. */
internal class AnalysisRuleSettings(
    private val receiver: RuleTuningService,
) : (String) -> RuleSettings {
    /**
     * Forwards each call unchanged and keeps no state between calls.
     */
    override fun invoke(root: String): RuleSettings = receiver.settings(root)
}
