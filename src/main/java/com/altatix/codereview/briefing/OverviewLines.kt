package com.altatix.codereview.briefing

import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.diff.ResolvedRange
import java.util.concurrent.atomic.AtomicReference

/**
 * The overview's line loader: the lines a path's edits remove and add, from the diffs of the
 * ordered cases' files, read at most once per overview. A path with no text diff has none.
 */
internal class OverviewLines(
    private val service: BriefingService,
    private val base: String,
    private val head: String,
    private val r: ResolvedRange,
    private val diffsRead: AtomicReference<Map<String, FileDiff>?>,
    private val read: BriefingService.Read,
) : suspend (String) -> Sneak.Lines? {
    /**
     * The shared diffsRead lets every path look up the same diffs.
     */
    override suspend fun invoke(path: String): Sneak.Lines? {
        // A path absent from the diffs gives null, not two empty lists.
        val d = service.overviewDiffs(diffsRead, base, head, r, read)[path] ?: return null
        return Sneak.Lines(service.removedLines(d), service.addedLines(d))
    }
}
