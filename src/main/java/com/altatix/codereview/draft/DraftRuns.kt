package com.altatix.codereview.draft

import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.ReviewRunResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.diff.ReviewRanges
import com.altatix.codereview.store.ReviewRun
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads the kept review runs for a range, and deletes one or records its test state.
 *
 * A stored run still marked running that is not the live job is reported as interrupted.
 */
internal class DraftRuns(
    private val ranges: ReviewRanges,
    private val jobs: DraftJobs,
    private val settings: DraftSettings,
) {

    /**
     * Lists every kept run for this range.
     *
     * @param base the diff base the range is measured from
     * @param head the diff head the range is measured to
     */
    suspend fun runs(base: String, head: String): List<ReviewRunResponse> {
        val range = ranges.resolve(base, head)
        return io { settings.runs.runs(range.root, range.key) }
            .map { response(range, it) }
    }

    /**
     * Reads one kept run, with everything its review logged.
     *
     * @param base the diff base the range is measured from
     * @param head the diff head the range is measured to
     * @param id the run to read
     */
    suspend fun run(base: String, head: String, id: String): ReviewRunResponse {
        val range = ranges.resolve(base, head)
        return io { settings.runs.run(range.root, range.key, id) }?.let { response(range, it) }
            ?: throw notFound()
    }

    /**
     * Deletes a kept run so its log is no longer stored. Refused while that run is the live draft.
     *
     * @param base the diff base the range is measured from
     * @param head the diff head the range is measured to
     * @param id the run to delete
     * @throws CodeReviewException with code `RUN_RUNNING` while that draft is running
     */
    suspend fun delete(base: String, head: String, id: String): List<ReviewRunResponse> {
        val range = ranges.resolve(base, head)
        if (live(range) == id) {
            throw CodeReviewException(
                "RUN_RUNNING",
                "This review is still running. Stop it before deleting its log.",
                409,
            )
        }
        if (io { settings.runs.delete(range.root, range.key, id) }) {
            return runs(base, head)
        }
        throw notFound()
    }

    /**
     * Records the test outcome for the range's runs.
     *
     * @param base the diff base the range is measured from
     * @param head the diff head the range is measured to
     * @param state the new test state to write
     * @param log every line to record
     */
    suspend fun tested(
        base: String,
        head: String,
        state: String,
        log: List<DraftLogLine>,
    ) {
        val range = ranges.resolve(base, head)
        io { settings.runs.tested(range.root, range.key, state, log) }
    }

    private fun live(range: ResolvedRange): String? =
        jobs.of(range).takeIf { it != null && !it.done }?.id

    private fun response(range: ResolvedRange, run: ReviewRun) =
        ReviewRunResponse(
            id = run.id,
            startedAt = run.startedAt,
            endedAt = run.endedAt,
            state = if (run.state == "running" && run.id != live(range)) "interrupted" else run.state,
            provider = run.provider,
            model = run.model,
            comments = run.comments,
            calls = run.calls,
            inputTokens = run.inputTokens,
            outputTokens = run.outputTokens,
            testState = run.testState,
            log = run.log,
            testLog = run.testLog,
        )

    private fun notFound() = CodeReviewException(
        "RUN_NOT_FOUND",
        "That review run is not kept for this range.",
        404,
    )

    private suspend fun <T> io(call: () -> T): T =
        runInterruptible(Dispatchers.IO) { call() }
}
