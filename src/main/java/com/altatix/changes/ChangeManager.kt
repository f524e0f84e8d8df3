package com.altatix.changes

import com.altatix.client.response.FileChange
import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.ReviewDiffResponse
import com.altatix.client.response.ReviewRef
import com.altatix.client.response.ReviewResponse
import com.altatix.git.GitReads
import com.altatix.git.GitRepository
import com.altatix.git.GitScopes
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import org.eclipse.jgit.diff.RawText

/**
 * The change engine: what changed between two revisions of the open folder's repository, `base`
 * a commit and `head` a commit or `WORKTREE` for the uncommitted work. The changed files are read
 * at once; the cases (the change grouped by the declarations it touches, read from both
 * revisions' outlines) are worked out in the background, once per range state.
 */
class ChangeManager(
    private val workspace: WorkspaceManager,
    private val scopes: GitScopes = GitScopes(),
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // The case analyses of the latest ranges read, each keyed by its exact state.
    private val analyses = object : LinkedHashMap<String, Deferred<List<FoundCase>>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Deferred<List<FoundCase>>>): Boolean =
            (size > KEPT).also { if (it) eldest.value.cancel() }
    }

    /** The changed files with their counts, and the cases when they are ready; starts working them out when not. */
    suspend fun peek(base: String, head: String): ReviewResponse {
        // A base that is no commit has no sha, and so no change: the caller refuses the range.
        val (root, part) = where()
        val repository = GitRepository.shared(root, part)
        if (repository != null && repository.use { it.resolve(base) } == null) {
            return ReviewResponse(ReviewRef(null, label(base)), ReviewRef(null, label(head)), emptyList(), true, emptyList(), part)
        }
        val read = read(base, head)
        val ready = read.cases.isCompleted
        // A failed analysis is done too, with no cases to show.
        val cases = if (ready && !read.cases.isCancelled) read.cases.await() else emptyList()
        return read.response(cases, ready)
    }

    /** The changed files and every case, waiting until the cases are worked out. */
    suspend fun cases(base: String, head: String): ReviewResponse {
        val read = read(base, head)
        return read.response(read.cases.await(), true)
    }

    /** [path]'s text on both sides ([oldPath] in the base when it moved) and the line edits between them. */
    suspend fun diff(base: String, head: String, path: String, oldPath: String?): ReviewDiffResponse {
        val (root, part) = where()
        return runInterruptible(Dispatchers.IO) {
            ChangeRange.open(root, part, base, head).use { range ->
                val was = range.baseBytes(oldPath ?: path)
                val now = range.headBytes(path)
                if (listOfNotNull(was, now).any(RawText::isBinary)) return@use ReviewDiffResponse(null, null, emptyList())
                val a = ChangeRange.text(was)
                val b = ChangeRange.text(now)
                val edits = ChangeRange.edits(a, b)
                ReviewDiffResponse(a, b, edits.map { LineEditResponse(it.beginA + 1, it.lengthA, it.beginB + 1, it.lengthB) })
            }
        }
    }

    /**
     * With a [caseId], that case's code and the spans it shows (null for an unknown case); without,
     * the change's description: the messages of the commits it brings in, null when there are none.
     */
    suspend fun describe(base: String, head: String, caseId: String?): CaseText? {
        if (caseId != null) return read(base, head).cases.await().firstOrNull { it.summary.id == caseId }?.text()
        val (root, part) = where()
        val messages = runInterruptible(Dispatchers.IO) { ChangeRange.open(root, part, base, head).use { it.messages() } }
        return messages.takeIf { it.isNotEmpty() }?.let { CaseText(it.joinToString("\n\n"), emptyList()) }
    }

    /** The case [caseId] with its changed functions, their spans on both sides, callers and findings. */
    suspend fun case(base: String, head: String, caseId: String): CaseDetail {
        val found = read(base, head).cases.await().firstOrNull { it.summary.id == caseId }
            ?: throw NoSuchElementException("No case $caseId in this change.")
        return CaseDetail(found.summary, found.functions)
    }

    /** One read of a range: its ends, changed files, and the analysis of its cases. */
    private class Read(
        val base: ReviewRef,
        val head: ReviewRef,
        val files: List<FileChange>,
        val part: String,
        val cases: Deferred<List<FoundCase>>,
    ) {
        fun response(cases: List<FoundCase>, ready: Boolean) =
            ReviewResponse(base, head, cases.map { it.summary }, ready, files, part)
    }

    // The open folder and the part whose repository the ranges are read from.
    private fun where(): Pair<Path, String> {
        val root = workspace.root ?: throw IllegalStateException("No folder is open.")
        return root to scopes.lookup(root).firstOrNull().orEmpty()
    }

    private suspend fun read(base: String, head: String): Read {
        val (root, part) = where()
        return runInterruptible(Dispatchers.IO) {
            ChangeRange.open(root, part, base, head).use { range ->
                val files = range.files()
                val baseSha = range.base.name
                val headSha = range.head?.name
                // The working tree's state is named by its changed files and their blobs.
                val state = headSha ?: files.joinToString(",") { (change, blobs) -> "${change.path}:$blobs" }
                val key = listOf(root, part, baseSha, state).joinToString("|")
                val changes = files.map { it.first }
                val cases = synchronized(analyses) {
                    analyses.getOrPut(key) {
                        scope.async { runInterruptible { analyse(root, part, baseSha, headSha ?: GitReads.WORKTREE, changes) } }
                    }
                }
                Read(ReviewRef(baseSha, label(base)), ReviewRef(headSha, label(head)), changes, part, cases)
            }
        }
    }

    private fun analyse(root: Path, part: String, base: String, head: String, files: List<FileChange>): List<FoundCase> {
        val declarations = Declarations(workspace)
        return ChangeRange.open(root, part, base, head).use { range ->
            val sides = files.mapNotNull { change ->
                val before = change.oldPath ?: change.path
                val was = if (change.status == "added") null else ChangeRange.text(range.baseBytes(before))
                val now = if (change.status == "deleted") null else ChangeRange.text(range.headBytes(change.path))
                if (was == null && now == null) return@mapNotNull null
                FileSides(
                    change,
                    was?.lines().orEmpty(),
                    now?.lines().orEmpty(),
                    was?.let { declarations.of(before, it, indexed = false) }.orEmpty(),
                    now?.let { declarations.of(change.path, it, indexed = true) }.orEmpty(),
                )
            }
            Cases.of(sides, declarations::callers)
        }
    }

    private fun label(rev: String): String =
        when {
            rev == GitReads.WORKTREE -> "working tree"
            SHA.matches(rev) -> rev.take(8)
            else -> rev
        }

    private companion object {
        /** How many ranges' analyses are kept. */
        const val KEPT = 8

        val SHA = Regex("[0-9a-f]{40}")
    }
}
