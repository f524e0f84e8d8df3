/*
 * Gathers what is still open for a change by adding, in order, behaviour cases from the change
 * manager, a notice when case analysis is unfinished, and unposted severe drafts from the draft
 * store.
 */
package com.altatix.codereview.commit

import com.altatix.changes.ChangeManager
import com.altatix.client.response.OpenConcernResponse
import com.altatix.codereview.store.DraftStore

/**
 * Open items in a change: unreviewed behaviour cases, unposted blocker or concern drafts, and
 * analysis that is still running.
 */
class OpenConcerns(
    private val review: ChangeManager,
    private val drafts: DraftStore,
) {
    suspend fun of(root: String, base: String, head: String): List<OpenConcernResponse> {
        // Any exception from peek, or a null result, gives an empty list instead of an error.
        val r = runCatching { review.peek(base, head) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<OpenConcernResponse>()
        for (c in r.cases.filter { it.kind == "behavior" }) {
            out += OpenConcernResponse(
                kind = "case",
                detail = c.title,
                why = "Behavior change not reviewed yet",
                caseId = c.id,
            )
        }
        // Analysis still running: the list may be incomplete.
        if (!r.casesReady) {
            out += OpenConcernResponse(
                kind = "analysis",
                detail = "The cases are still being analysed",
                why = "Open concerns may be missing from this list.",
            )
        }

        // The key uses the shas that peek resolved, not the arguments, e.g. "a1b2..c3d4". A
        // missing head sha becomes WORKTREE, and a missing base sha skips drafts entirely.
        val key = r.base.sha?.let { "$it..${r.head.sha ?: "WORKTREE"}" }
        if (key != null) {
            for (c in drafts.comments(root, key).filter {
                // Only drafts that are not dismissed, not yet posted, and of blocker or concern
                // severity count.
                it.status != "dismissed" && !it.posted && it.severity in setOf("blocker", "concern")
            }) {
                out += OpenConcernResponse(
                    kind = "comment",
                    detail = c.body.lineSequence().first().take(140),
                    why = "Drafted ${c.severity} on ${c.file}:${c.line}",
                    file = c.file,
                    line = c.line,
                )
            }
        }
        return out
    }
}
