package com.altatix.codereview.draft

import com.altatix.client.response.SneakResponse
import com.altatix.codereview.briefing.TestingMarkdown
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Awaits the plan and renders its testing markdown. Null when there is no plan or when the
 * rendering yields nothing.
 */
internal class PlanTesting(
    private val plan: Deferred<SneakResponse?>,
) : suspend (CoroutineScope) -> String? {
    /**
     * When there is no plan, the rendering is skipped and the result is null.
     */
    override suspend fun invoke(scope: CoroutineScope): String? =
        plan.await()?.let { p -> quietly { TestingMarkdown.of(p) } }
}
