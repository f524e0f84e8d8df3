package com.altatix.notification

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/** Tells the host app about long-running work: when it begins and how it ends. */
interface Notifier {
    /** Announces [work] and returns the handle that resolves it. */
    fun begin(work: Work): Running

    /**
     * Runs [block] as announced [work] and resolves it exactly once: [done] is called with the
     * result (a plain "Done." follows when neither it nor the block resolved the work), a stop
     * resolves it as cancelled and any other error as failed, and the error is rethrown.
     */
    suspend fun <T> during(work: Work, done: Running.(T) -> Unit = { }, block: suspend (Running) -> T): T {
        val running = Once(begin(work))
        val result = try {
            block(running)
        } catch (stopped: CancellationException) {
            running.cancelled()
            throw stopped
        } catch (stopped: InterruptedException) {
            running.cancelled()
            throw stopped
        } catch (error: Throwable) {
            running.failed(FailureReason.of(error))
            throw error
        }
        done(running, result)
        running.done("Done.")
        return result
    }

    companion object {
        /** Tells no one; the work still runs. */
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work): Running = object : Running {
                override fun done(message: String) = Unit
                override fun cancelled() = Unit
                override fun failed(reason: String) = Unit
            }
        }
    }
}

/** Passes the first resolution of [running] on and drops the rest. */
private class Once(private val running: Running) : Running {
    private val resolved = AtomicBoolean(false)

    override fun done(message: String) {
        if (resolved.compareAndSet(false, true)) running.done(message)
    }

    override fun cancelled() {
        if (resolved.compareAndSet(false, true)) running.cancelled()
    }

    override fun failed(reason: String) {
        if (resolved.compareAndSet(false, true)) running.failed(reason)
    }
}
