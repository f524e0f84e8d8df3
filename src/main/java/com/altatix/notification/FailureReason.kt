package com.altatix.notification

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.http.HttpTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.TimeoutCancellationException

/** Turns an error into one short sentence a user can read. */
object FailureReason {
    private const val LONGEST = 300

    /**
     * The message of the app's own error in [error]'s causes (those carry user wording), a plain
     * phrase for a timeout, a stop or an I/O failure, and [fallback] for anything else.
     */
    fun of(error: Throwable, fallback: String = "Something went wrong."): String {
        val chain = generateSequence(error) { it.cause.takeIf { cause -> cause !== it } }.take(10).toList()
        val timedOut = chain.any {
            it is TimeoutException || it is HttpTimeoutException || it is SocketTimeoutException ||
                it is TimeoutCancellationException
        }
        val said = chain.firstOrNull { it.javaClass.name.startsWith("com.altatix.") && !it.message.isNullOrBlank() }
        val reason = when {
            said != null -> said.message!!.lineSequence().first().trim()
            timedOut -> "It took too long to answer."
            chain.any { it is CancellationException || it is InterruptedException } -> "It was stopped."
            chain.any { it is IOException } -> "A file or the network could not be reached."
            else -> fallback
        }
        return if (reason.length <= LONGEST) reason else reason.take(LONGEST - 1).trimEnd() + "…"
    }
}
