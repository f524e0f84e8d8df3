package com.altatix.codereview.draft

import com.altatix.codereview.draft.input.DraftInputs
import kotlinx.coroutines.CoroutineScope

/**
 * Summary diagrams for the whole change. Empty when the draft is not [whole] or when the
 * diagram call yields nothing.
 */
internal class SummaryDiagrams(
    private val whole: Boolean,
    private val pipeline: DraftPipeline,
    private val inputs: DraftInputs,
) : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> {
        if (!whole) return emptyList()
        // A null from the diagram call becomes an empty list, never null.
        return quietly { pipeline.summaryDiagrams(inputs.base, inputs.head) } ?: emptyList()
    }
}
