package com.altatix.codereview.draft

import com.altatix.client.response.SneakResponse
import com.altatix.codereview.draft.input.DraftInputs
import kotlinx.coroutines.CoroutineScope

/**
 * Overview of the change between base and head. Null when the draft is not [whole] or when the
 * overview call yields nothing.
 */
internal class ChangePlan(
    private val whole: Boolean,
    private val pipeline: DraftPipeline,
    private val inputs: DraftInputs,
) : suspend (CoroutineScope) -> SneakResponse? {
    override suspend fun invoke(scope: CoroutineScope): SneakResponse? {
        // A scoped draft returns before the overview is ever requested.
        if (!whole) return null
        // For a whole draft, the result covers the full base to head range.
        return quietly { pipeline.overviewOf(inputs.base, inputs.head) }
    }
}
