package com.altatix.codereview.draft.write

import com.altatix.codereview.context.ChangeContextBuilder
import com.altatix.codereview.draft.input.DraftPart

// Builds the change context for the part's files and renders it within the writer's budget
internal class PartContext(
    private val builder: ChangeContextBuilder,
    private val part: DraftPart,
    private val writer: PartWriter
) : suspend () -> String {
    /**
     * The context is rebuilt on every call; nothing is kept between invocations.
     */
    override suspend fun invoke(): String {
        val ctx = builder.build(part.files)
        return ctx.render(writer.contextBudget)
    }
}
