/*
 * Keeps review runs in a concurrent map keyed by run id, so they last only as long as the
 * instance. Reads filter by workspace and range: runs() lists newest first with both logs emptied,
 * while run() returns the full stored entry. Both end() and tested() update an existing entry in
 * place through computeIfPresent.
 */
package com.altatix.codereview.store

import com.altatix.client.response.DraftLogLine
import java.util.concurrent.ConcurrentHashMap

/** A process-local [ReviewRunStore]. */
class MemoryReviewRuns : ReviewRunStore {
  private val kept = ConcurrentHashMap<String, ReviewRun>()

  override fun begin(run: ReviewRun) {
    kept[run.id] = run
  }

  override fun end(id: String, ended: ReviewRun) {
    // A run that was never begun has nothing to record: update only, never insert.
    kept.computeIfPresent(id) { _, run ->
      run.copy(
        endedAt = ended.endedAt,
        state = ended.state,
        comments = ended.comments,
        calls = ended.calls,
        inputTokens = ended.inputTokens,
        outputTokens = ended.outputTokens,
        log = ended.log,
      )
    }
  }

  override fun tested(workspace: String, range: String, state: String, log: List<DraftLogLine>): Boolean {
    // Only the most recently started run for the workspace and range receives the test state and
    // log.
    val run = runs(workspace, range).firstOrNull() ?: return false
    kept.computeIfPresent(run.id) { _, existing -> existing.copy(testState = state, testLog = log) }
    return true
  }

  override fun runs(workspace: String, range: String): List<ReviewRun> =
    kept.values
      .filter { it.workspace == workspace && it.range == range }
      .sortedByDescending { it.startedAt }
      .map { it.copy(log = emptyList(), testLog = emptyList()) }

  override fun run(workspace: String, range: String, id: String): ReviewRun? =
    kept[id]?.takeIf { it.workspace == workspace && it.range == range }

  override fun delete(workspace: String, range: String, id: String): Boolean {
    val run = kept[id] ?: return false
    // A mismatched workspace or range leaves the run in place and reports false.
    if (run.workspace != workspace || run.range != range) return false
    return kept.remove(id) != null
  }
}
