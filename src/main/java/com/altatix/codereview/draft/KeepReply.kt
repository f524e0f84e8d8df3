/*
 * Wraps a pipeline as a plain (String) -> Unit that hands each reply to keep.
 */
package com.altatix.codereview.draft

/** Bound reference to [DraftPipeline.keep]. */
internal class KeepReply(
    private val pipeline: DraftPipeline,
) : (String) -> Unit {
    override fun invoke(reply: String) {
        pipeline.keep(reply)
    }
}
