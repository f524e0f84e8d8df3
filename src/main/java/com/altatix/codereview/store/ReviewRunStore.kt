package com.altatix.codereview.store

import com.altatix.client.response.DraftLogLine

/**
 * Where review runs are kept, per workspace and range. Calls block; callers run them on IO.
 */
interface ReviewRunStore {
    /** Keeps a run that has just started. */
    fun begin(run: ReviewRun)

    /** Records how the run [id] ended; a run that was never begun is left unrecorded. */
    fun end(id: String, ended: ReviewRun)

    /** Records the test outcome on the range's newest run; false when the range has none. */
    fun tested(workspace: String, range: String, state: String, log: List<DraftLogLine>): Boolean

    /** The range's runs, newest first, without their logs. */
    fun runs(workspace: String, range: String): List<ReviewRun>

    /** One run of the range, with its logs, or null. */
    fun run(workspace: String, range: String, id: String): ReviewRun?

    /** Deletes one run of the range; false when the range has no such run. */
    fun delete(workspace: String, range: String, id: String): Boolean
}
