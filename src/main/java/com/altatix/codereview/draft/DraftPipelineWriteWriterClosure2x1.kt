package com.altatix.codereview.draft

/** Bound reference to [DraftPipeline.keep]. */
internal class DraftPipelineWriteWriterClosure2x1(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as DraftPipeline).keep(p0)
    }
}
