package com.altatix.codereview

import com.altatix.codereview.briefing.BriefingService

/** Reference to [BriefingService.summaryDiagrams]. */
internal class DefaultCodeReviewManagerDraftsClosure3(
    private val receiver: BriefingService,
) : suspend (String, String) -> List<String> {
    override suspend fun invoke(p0: String, p1: String): List<String> = receiver.summaryDiagrams(p0, p1)
}
