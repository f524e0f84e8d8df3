package com.altatix.codereview.draft

import com.altatix.codereview.draft.progress.DraftJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The job registered under [key], each time the job map changes: null while there is none. */
internal class RegisteredJob(
    private val jobs: Flow<Map<String, DraftJob>>,
    private val key: String,
) : Flow<DraftJob?> {
    override suspend fun collect(collector: FlowCollector<DraftJob?>) {
        // A value is emitted on every map update, even when the entry under key is unchanged.
        jobs.collect { collector.emit(it[key]) }
    }
}
