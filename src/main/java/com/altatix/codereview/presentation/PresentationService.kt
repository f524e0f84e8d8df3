/*
 * Builds a change's page in a fixed order. It resolves the base-to-head range on the IO dispatcher
 * and refuses with a 409 error until the change's cases are listed. It then fetches the briefing
 * and reads every file's diff through FileReads, which yields the list of Read results. Finally it
 * trims the briefing and spends a page-wide line budget over the diffs. read caps each file at
 * MAX_FILE_LINES, and fitted shares MAX_PAGE_LINES across files in list order.
 */
package com.altatix.codereview.presentation

import com.altatix.changes.ChangeManager
import com.altatix.client.response.FileChange
import com.altatix.client.response.PresentationBundle
import com.altatix.client.response.PresentationFile
import com.altatix.client.response.SneakResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.briefing.ChangeBriefing
import com.altatix.codereview.diff.ReviewRanges
import java.nio.file.Path
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Builds a change's page from the diffs of its files and its briefing.
 */
public class PresentationService(
    internal val ranges: ReviewRanges,
    private val review: ChangeManager,
    private val briefing: ChangeBriefing,
    private val clock: Clock = Clock.systemUTC(),
) : ChangePresentation {
    public companion object {
        /** A file's diff past this many lines is left off the page and named. */
        public const val MAX_FILE_LINES: Int = 2_000

        /** Most diff lines on the whole page. */
        public const val MAX_PAGE_LINES: Int = 40_000

        /**
         * A view of Dispatchers.IO that runs at most four tasks at once.
         */
        internal val FILES: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(4)
    }

    override suspend fun presentation(
        base: String,
        head: String,
    ): PresentationBundle {
        // Resolving the range can block, so it runs on the IO dispatcher.
        val range = withContext(Dispatchers.IO) { ranges.resolve(base, head) }

        // The page can only be made once the change's cases are listed.
        if (!range.review.casesReady) {
            // The code and the 409 status let a caller tell "not ready yet" apart from other
            // failures.
            throw CodeReviewException(
                "CASES_PENDING",
                "This change is still being analysed. Its page can be made once its cases are listed.",
                409,
            )
        }

        // A null briefing here throws NullPointerException.
        val sneak = briefing.sneak(base, head)!!
        // coroutineScope returns only after all the reads it starts have finished, and a failure
        // in one cancels the others.
        val read = coroutineScope(FileReads(range, this, base, head))

        // With a root of /src/shop, the title reads "shop: <base label> → <head label>".
        return PresentationBundle(
            schemaVersion = 1,
            title = "${name(range.root)}: ${range.review.base.label} → ${range.review.head.label}",
            repoName = name(range.root),
            fromRef = range.review.base,
            toRef = range.review.head,
            generatedAt = clock.instant().toString(),
            sneak = unwritten(sneak),
            files = fitted(read),
            version = 3,
        )
    }

    /** One file's diff as read, or why it was left out. */
    internal class Read(
        public val change: FileChange,
        public val cut: HunkText.Cut?,
        public val omitted: String?,
    )

    internal suspend fun read(
        base: String,
        head: String,
        change: FileChange,
    ): Read {
        /**
         * Any exception from the diff becomes null, so the file is marked omitted instead of
         * failing the page.
         */
        val reading = runCatching { review.diff(base, head, change.path, change.oldPath) }.getOrNull()
        /**
         * Both sides being null means neither version could be read as text.
         */
        if (reading == null || (reading.base == null && reading.head == null)) return Read(change, cut = null, omitted = "Not text, or it could not be read.")

        val cut = HunkText.cut(reading)
        return when {
            // A diff of exactly 2,000 lines is kept. One of 2,500 lines is dropped here and never
            // counts against the page budget.
            cut.lines > MAX_FILE_LINES -> Read(change, cut = null, omitted = "${cut.lines} lines of changes: too long for the page.")
            else -> Read(change, cut, omitted = null)
        }
    }

    /**
     * Fits the files onto the page in order until [MAX_PAGE_LINES] is spent. A file
     * whose diff doesn't fit is kept without it and says why.
     */
    private fun fitted(read: List<Read>): List<PresentationFile> {
        var remaining = MAX_PAGE_LINES
        // With files of 30,000, 15,000 and 8,000 lines, the first is shown and leaves 10,000. The
        // second is skipped, and the third still fits, leaving 2,000.
        return read.map { r ->
            val shown = r.cut?.takeIf { it.lines <= remaining }?.also { remaining -= it.lines }

            // The reason from read takes precedence. A budget note is added only when a readable
            // diff was not shown.
            PresentationFile(
                path = r.change.path,
                oldPath = r.change.oldPath,
                status = r.change.status,
                added = r.change.added,
                removed = r.change.removed,
                diff = shown?.diff,
                omitted = r.omitted ?: "Left out to keep the page a readable size.".takeIf { shown == null },
            )
        }
    }

    /**
     * Returns a copy of the briefing with chapter bodies, in-progress checks, talk, testing
     * results and rehearsal emptied, so only the rest goes on the page.
     */
    private fun unwritten(sneak: SneakResponse): SneakResponse = sneak.copy(
        stories =
            sneak.stories.map { story ->
                story.copy(
                    chapters = story.chapters.map { it.copy(play = null, answer = null, lines = listOf()) },
                    checks = story.checks.copy(doing = listOf()),
                )
            },
        talk = null,
        testing =
            sneak.testing.copy(
                checked = null,
                checks = listOf(),
            ),
        rehearsal = listOf(),
    )

    /**
     * Uses the last path segment. A root with no file name, such as "/", gives "".
     */
    private fun name(root: String): String = Path.of(root).fileName?.toString().orEmpty()
}
