package com.altatix.codereview

import com.altatix.client.response.SneakResponse
import com.altatix.codereview.briefing.BriefingService

/** Reference to [BriefingService.sneak]. */
internal class DefaultCodeReviewManagerDraftsClosure4(
    private val receiver: BriefingService,
) : suspend (String, String) -> SneakResponse {
    override suspend fun invoke(p0: String, p1: String): SneakResponse = receiver.sneak(p0, p1)
}
