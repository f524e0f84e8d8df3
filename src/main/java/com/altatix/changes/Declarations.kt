package com.altatix.changes

import com.altatix.workspace.WorkspaceManager

/**
 * The declarations of one side of a file, read by the workspace's code index, and the callers of
 * an indexed one.
 */
internal class Declarations(private val workspace: WorkspaceManager) {

    /**
     * The declarations in [text], the content of [path]; none when no scanner reads its language.
     * With [indexed], those the index read from this very text carry their index ids.
     */
    fun of(path: String, text: String, indexed: Boolean): List<Decl> {
        val index = workspace.index
        val nodes = runCatching { index.parseSnippet(path, text).nodes }.getOrDefault(emptyList())
        val ids = if (indexed) {
            runCatching { index.outline(path).takeIf { index.file(path).toString(Charsets.UTF_8) == text } }.getOrNull()
        } else {
            null
        }
        val lines = text.lines()
        return nodes.map { node ->
            val name = node.label.removeSuffix("()")
            // Both sides' signatures are their first lines, so they compare alike.
            val signature = lines.getOrElse(node.startLine - 1) { "" }.trim()
            val id = ids?.firstOrNull { it.name == name && it.owner == node.owner && it.startLine == node.startLine }?.id
            Decl(name, node.owner, node.kind, node.startLine, node.endLine, signature, id)
        }
    }

    /** How many calls into the indexed declaration [id] the call graph knows; null when it cannot say. */
    fun callers(id: String): Int? = runCatching { workspace.edges(id, outgoing = false).size }.getOrNull()
}
