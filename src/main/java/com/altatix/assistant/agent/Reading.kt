package com.altatix.assistant.agent

import com.altatix.chatagent.ToolOutput
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.SymbolResponse
import com.altatix.workspace.CodeIndex
import java.nio.file.Files
import java.nio.file.Path

/** What the read tools share: finding declarations by name, files under the open folder, and bounds. */
internal object Reading {
    /** The most characters a tool answers with. */
    const val MAX_CHARS = 12_000

    /** A declaration's name with its owner: `Owner.name`. */
    fun qualified(symbol: SymbolResponse): String =
        listOf(symbol.owner, symbol.name).filter { it.isNotEmpty() }.joinToString(".")

    /** A declaration as the model reads it: `method Owner.name (path:3-9)`. */
    fun describe(symbol: SymbolResponse): String =
        "${symbol.kind} ${qualified(symbol)} (${symbol.id.substringBefore('#')}:${symbol.startLine}-${symbol.endLine})"

    /**
     * The declarations [name] names in [index]: an index id (`path#Owner.name`), or a name,
     * `name()` or `Owner.name` matched on the end of the qualified name.
     */
    fun symbols(index: CodeIndex, name: String): List<SymbolResponse> {
        if ('#' in name) return index.outline(name.substringBefore('#')).filter { it.id == name }
        val bare = name.trim().removeSuffix("()")
        return index.paths().flatMap { path ->
            index.outline(path).filter { qualified(it) == bare || qualified(it).endsWith(".$bare") }
        }
    }

    /** The file at [path] under [root]; fails when it lies outside it or is not a file. */
    fun file(root: Path?, path: String): Path {
        val top = root ?: throw IllegalStateException("No folder is open.")
        val file = top.resolve(path).normalize()
        require(file.startsWith(top) && Files.isRegularFile(file)) { "$path is not a file of the open folder." }
        return file
    }

    /** The `"locations"` output of the lines a tool showed. */
    fun shown(locations: List<CodeLocation>): List<ToolOutput> =
        if (locations.isEmpty()) emptyList() else listOf(ToolOutput("locations", locations))

    /** [text] cut at [MAX_CHARS], saying so. */
    fun cap(text: String): String =
        if (text.length <= MAX_CHARS) text else text.take(MAX_CHARS) + "\n… (cut at $MAX_CHARS characters; ask for less)"
}
