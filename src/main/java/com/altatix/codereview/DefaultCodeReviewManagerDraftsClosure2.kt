package com.altatix.codereview

import com.altatix.codereview.tuning.RuleTuningService
import com.altatix.staticanalysis.RuleSettings

/** Reference to [RuleTuningService.settings]. */
internal class DefaultCodeReviewManagerDraftsClosure2(
    private val receiver: RuleTuningService,
) : (String) -> RuleSettings {
    override fun invoke(p0: String): RuleSettings = receiver.settings(p0)
}
