/*
 * Wraps BriefingService.sneak as a suspending function of a base and a head string.
 */
package com.altatix.codereview

import com.altatix.client.response.SneakResponse
import com.altatix.codereview.briefing.BriefingService

/** Reference to [BriefingService.sneak]. */
internal class SneakOverview(
    private val receiver: BriefingService,
) : suspend (String, String) -> SneakResponse {
    /**
     * Suspends for as long as the service call does; arguments keep their base-then-head order.
     */
    override suspend fun invoke(base: String, head: String): SneakResponse = receiver.sneak(base, head)
}
