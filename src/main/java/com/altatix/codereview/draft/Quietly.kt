package com.altatix.codereview.draft

import java.util.concurrent.CancellationException

/** Runs [block] best-effort: returns null instead of throwing. */
suspend fun <T> quietly(block: suspend () -> T): T? = try {
    block()
} catch (e: CancellationException) {
    // Never swallow cancellation: a broad best-effort catch would silently end coroutine work.
    throw e
} catch (e: Exception) {
    null
}
