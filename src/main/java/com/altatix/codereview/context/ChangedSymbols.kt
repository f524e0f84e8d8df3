package com.altatix.codereview.context

import com.altatix.client.response.SymbolResponse
import com.altatix.codereview.diff.FileDiff
import com.altatix.workspace.CodeIndex

/**
 * Resolves the symbols a diff touches:
 *
 *  1. head == indexed file on disk → outline spans + indexed `id`.
 *  2. indexed file but head differs → parse the head as a snippet; signature and id are
 *     taken from the outline entry with the same name and owner, if any.
 *  3. file not indexed → no symbols.
 */
class ChangedSymbols(private val workspace: CodeIndex) {

    fun of(files: List<FileDiff>): List<ChangedSymbol> = files.flatMap { file ->
        val added = file.hunks.flatMap { it.edits }
            .flatMap { edit -> edit.headStart until (edit.headStart + edit.headLines) }
            .toSet()
        // A file whose edits only delete lines adds no head lines and yields no symbols.
        if (added.isEmpty()) return@flatMap emptyList()

        val extraction = when {
            !workspace.isIndexed(file.path) -> return@flatMap emptyList()
            else -> {
                val outline = runCatching { workspace.outline(file.path) }.getOrDefault(emptyList())
                // Trailing empty lines are ignored on both sides, so a final newline alone is no
                // mismatch. A failed read gives null, which never equals the head.
                val exact = runCatching { workspace.file(file.path).toString(Charsets.UTF_8).lines() }
                    .getOrNull()
                    ?.dropLastWhile { it.isEmpty() } ==
                    file.head.dropLastWhile { it.isEmpty() }
                if (exact) {
                    outline.map {
                        ChangedSymbol(
                            it.name, it.owner, it.kind, file.path, it.startLine, it.endLine,
                            it.callable, it.signature, it.id,
                        )
                    }
                } else {
                    (outline.firstOrNull()?.language)?.let {
                        // An empty outline leaves no language, so the file yields nothing.
                        snippet(it, file.path, file.head, outline)
                    } ?: return@flatMap emptyList()
                }
            }
        }

        added.mapNotNull { line ->
            extraction
                .filter { line in it.startLine..it.endLine }
                .minByOrNull { it.endLine - it.startLine }
        }.distinct()
    }

    private fun snippet(
        language: String,
        path: String,
        head: List<String>,
        outline: List<SymbolResponse>,
    ): List<ChangedSymbol> =
        runCatching {
            workspace.parseSnippet(language, head.joinToString("\n")).nodes
        }.getOrDefault(emptyList()).map {
            // A "()" suffix marks a callable.
            val name = it.label.removeSuffix("()")
            // Reuse signature and id of the indexed symbol with the same name and owner.
            val indexed = outline.firstOrNull { symbol -> symbol.name == name && symbol.owner == it.owner }
            ChangedSymbol(
                name = name,
                owner = it.owner,
                kind = it.kind,
                file = path,
                startLine = it.startLine,
                endLine = it.endLine,
                callable = it.label.endsWith("()"),
                signature = indexed?.signature ?: "",
                indexId = indexed?.id,
            )
        }
}
