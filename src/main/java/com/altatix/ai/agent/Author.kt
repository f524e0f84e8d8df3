package com.altatix.ai.agent

import com.altatix.ai.ModelUse

/** Writes the answer to one [AuthorRequest], reporting as it goes. */
interface Author {
    /**
     * Writes the answer to [request] and returns the text the model wrote at the end (null when it
     * wrote none). [onDelta] gets the final answer as it streams, [onRead] each tool call, [onCall]
     * each model call, and [onInternal] the model's words while it reads.
     */
    suspend fun draft(
        request: AuthorRequest,
        onDelta: (String) -> Unit,
        onRead: (ToolRead) -> Unit,
        onCall: (ModelUse) -> Unit,
        onInternal: (String) -> Unit,
    ): String?
}
