/*
 * Wraps BriefingService.summaryDiagrams as a suspending function of base and head, yielding
 * strings.
 */
package com.altatix.codereview

import com.altatix.codereview.briefing.BriefingService

/** Reference to [BriefingService.summaryDiagrams]. */
internal class SummaryDiagrams(
    private val receiver: BriefingService,
) : suspend (String, String) -> List<String> {
    /**
     * The order matters: swapping base and head changes what the service is asked for.
     */
    override suspend fun invoke(base: String, head: String): List<String> = receiver.summaryDiagrams(base, head)
}
