package com.altatix.chatagent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The session a tool call belongs to, carried in the coroutine context: [id] names the session
 * (a conversation, or one review pass), [turn] the turn within it when there is one.
 */
class ToolContext(
    val id: String,
    val turn: String = "",
) : AbstractCoroutineContextElement(ToolContext) {
    /** The key of the element in a coroutine context. */
    companion object Key : CoroutineContext.Key<ToolContext>
}
