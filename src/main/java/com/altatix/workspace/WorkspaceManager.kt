package com.altatix.workspace

import com.altatix.client.response.SymbolResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path

/**
 * The open folder: its file tree (without `.git` and what git ignores), its files with the
 * reason one is not read, and its code index with outlines and the call graph. [root] is null
 * when no folder is open.
 */
class WorkspaceManager(folder: Path?) {
    /** The open folder, or null when none is open. */
    val root: Path? = folder?.toAbsolutePath()?.normalize()

    /** The code index of the open folder. */
    val index: CodeIndex = CodeIndex(root) { paths() }

    /** The folder's file tree. */
    suspend fun tree(): WorkspaceTree = withContext(Dispatchers.IO) { WorkspaceTree(paths()) }

    /** The folder's files, each with why it is skipped ("too large", "binary") or null when it is read. */
    suspend fun files(): List<WorkspaceFile> = withContext(Dispatchers.IO) {
        // With no folder open, there are no files.
        val folder = root ?: return@withContext emptyList()
        // a file deleted or made unreadable since it was listed is left out
        paths().mapNotNull { runCatching { WorkspaceFile(it, FolderFiles.skipped(folder, it)) }.getOrNull() }
    }

    /** The declarations of the file at [path] (relative to [root]). */
    fun outline(path: String): List<SymbolResponse> = index.outline(path)

    /** The calls out of the declaration [id] ([outgoing]) or into it. */
    fun edges(id: String, outgoing: Boolean): List<Edge> = index.edges(id, outgoing)

    /** The declaration [id] as a call-graph node; null when unknown. */
    fun node(id: String): GraphNode? = index.node(id)

    /**
     * Every call walks the disk again; only the index keeps what it listed, for its own interval.
     */
    private fun paths(): List<String> = root?.let { FolderFiles.list(it) }.orEmpty()
}
