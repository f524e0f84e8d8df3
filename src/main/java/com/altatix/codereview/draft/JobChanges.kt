package com.altatix.codereview.draft

import com.altatix.codereview.draft.progress.DraftJob
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

// Re-emits the job on every change it reports, or a single null when there is nothing to follow.
class JobChanges :
    suspend (FlowCollector<DraftJob?>, DraftJob?) -> Unit {

    /**
     * Each value of changes maps to the same job object, so collectors must read its current
     * fields. A null job or null changes emits one null and completes.
     */
    override suspend fun invoke(collector: FlowCollector<DraftJob?>, job: DraftJob?) = collector.emitAll(
        flow = when (val changes = job?.changes) {
            null -> flowOf(null)
            else -> changes.map { job }
        },
    )
}
