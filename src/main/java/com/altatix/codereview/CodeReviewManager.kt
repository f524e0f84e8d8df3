/*
 * Gathers eight capabilities behind one interface; each is a val with no setter, so callers can
 * read but not replace them, and whether repeated reads return the same instance depends on the
 * implementing class.
 */
package com.altatix.codereview

import com.altatix.codereview.analysis.ChangeAnalysis
import com.altatix.codereview.briefing.ChangeBriefing
import com.altatix.codereview.commit.CommitFlow
import com.altatix.codereview.draft.ReviewDrafts
import com.altatix.codereview.github.PullRequestHost
import com.altatix.codereview.presentation.ChangePresentation
import com.altatix.codereview.rule.TeamRules
import com.altatix.codereview.tuning.RuleTuning

/**
 * The code-review domain, exposed as one capability per property.
 */
interface CodeReviewManager {
    val host: PullRequestHost
    val drafts: ReviewDrafts
    val briefing: ChangeBriefing
    val analysis: ChangeAnalysis
    val presentation: ChangePresentation

    val rules: TeamRules

    val tuning: RuleTuning

    val commits: CommitFlow
}
