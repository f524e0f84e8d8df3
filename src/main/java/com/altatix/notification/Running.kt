package com.altatix.notification

/** Announced work under way; it is resolved once, as done, cancelled or failed. */
interface Running {
    /** The work finished; [message] says what came of it. */
    fun done(message: String)

    /** The work was stopped before it finished. */
    fun cancelled()

    /** The work failed; [reason] is a short sentence for the user. */
    fun failed(reason: String)
}
