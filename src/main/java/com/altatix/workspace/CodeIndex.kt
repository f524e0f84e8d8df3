package com.altatix.workspace

import com.altatix.client.response.SymbolResponse
import com.altatix.sourceparser.Declaration
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceScanner
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * The code index of a folder: the declarations of each file in a language [Language] knows,
 * read by [SourceScanner], and the call graph between them, found by name. [tree] lists the
 * folder's files (relative paths). The index is read on first use; a call more than
 * [REFRESH_MILLIS] after the last look lists the files again and re-reads those whose time
 * or size changed. Every member blocks.
 */
class CodeIndex(private val root: Path?, private val tree: () -> List<String>) {

    /** One indexed file: its text as read, and its declarations with their ids. */
    internal class Indexed(
        val path: String,
        val language: Language,
        val text: String,
        val modified: Long,
        val size: Long,
        val symbols: List<Symbol>,
    )

    /** A declaration with its index id. */
    internal class Symbol(val id: String, val path: String, val declaration: Declaration) {
        /** `name()` for a callable, else `name`. */
        val label: String get() = declaration.name + if (declaration.callable) "()" else ""

        /** The label with its owner: `Owner.name()`. */
        val qualified: String get() = listOf(declaration.owner, label).filter { it.isNotEmpty() }.joinToString(".")
    }

    /**
     * Read and written only inside the synchronized current() and graph().
     */
    private var files: Map<String, Indexed> = emptyMap()
    private var graph: CallGraph? = null
    /**
     * 0 means no scan yet, so the first call always scans.
     */
    private var looked = 0L

    /** Whether [path] is in the index: a file of the folder, in a known language, read. */
    fun isIndexed(path: String): Boolean = path in current()

    /** The indexed paths. */
    fun paths(): List<String> = current().keys.sorted()

    /** The declarations of [path], in the order they stand; empty when it is not indexed. */
    fun outline(path: String): List<SymbolResponse> {
        val file = current()[path] ?: return emptyList()
        return file.symbols.map {
            val d = it.declaration
            SymbolResponse(
                id = it.id,
                name = d.name,
                owner = d.owner,
                kind = d.kind,
                startLine = d.startLine,
                endLine = d.endLine,
                callable = d.callable,
                signature = d.signature,
                language = file.language.id,
            )
        }
    }

    /** The content of [path] as the index read it. */
    fun file(path: String): ByteArray =
        (current()[path] ?: throw NoSuchElementException("$path is not in the code index.")).text.toByteArray()

    /**
     * The declarations in [text], a file's content that is not (or not yet) read from disk.
     * [language] is a language id, or a path whose extension names the language.
     */
    fun parseSnippet(language: String, text: String): ParsedSnippet {
        val known = Language.of(language) ?: throw IllegalArgumentException("No scanner reads $language.")
        return ParsedSnippet(
            SourceScanner.declarations(known, text).map {
                SnippetNode(it.name + if (it.callable) "()" else "", it.owner, it.kind, it.startLine, it.endLine)
            },
        )
    }

    /** Who calls the declaration [id], and what it calls; fails for an unknown id. */
    fun references(id: String): References = graph().references(id)

    /** The calls out of the declaration [id] ([outgoing]) or into it; fails for an unknown id. */
    fun edges(id: String, outgoing: Boolean): List<Edge> = graph().edges(id, outgoing)

    /** The declaration [id] as a graph node; null when the index has no such id. */
    fun node(id: String): GraphNode? = graph().node(id)

    @Synchronized
    private fun graph(): CallGraph {
        val indexed = current()
        // This is built lazily from the snapshot just taken; current() sets it back to null when
        // any file changed.
        return graph ?: CallGraph(indexed.values).also { graph = it }
    }

    @Synchronized
    private fun current(): Map<String, Indexed> {
        val now = System.currentTimeMillis()
        // Within 2 s of the last scan the kept map is returned without touching the disk. For
        // example, an edit saved 500 ms after a scan is seen only on a call made 2 s or more after
        // that scan.
        if (looked > 0 && now - looked < REFRESH_MILLIS) return files
        // With no folder nothing is kept and looked stays 0, so every call returns empty.
        val dir = root ?: return emptyMap()
        val next = tree().mapNotNull { path ->
            val language = Language.forPath(path) ?: return@mapNotNull null
            val file = dir.resolve(path)
            // A file removed since it was listed, or whose attributes cannot be read, is left out.
            val attributes = runCatching { Files.readAttributes(file, BasicFileAttributes::class.java) }.getOrNull()
                ?: return@mapNotNull null
            val modified = attributes.lastModifiedTime().toMillis()
            val old = files[path]
            when {
                // An unchanged time and size keep the very same object, which the identity check
                // below relies on.
                old != null && old.modified == modified && old.size == attributes.size() -> old
                attributes.size() > FolderFiles.MAX_BYTES -> null
                else -> read(path, language, file, modified, attributes.size())
            }
        }.associateBy { it.path }
        // The graph is kept only when the same paths map to the same objects as before. A re-read,
        // added or dropped file forces a rebuild.
        if (next.size != files.size || next.any { (path, file) -> files[path] !== file }) graph = null
        files = next
        looked = now
        return next
    }

    private fun read(path: String, language: Language, file: Path, modified: Long, size: Long): Indexed? {
        val bytes = runCatching { Files.readAllBytes(file) }.getOrNull() ?: return null
        // A zero byte marks the file as binary. It is not indexed and is tried again on the next
        // scan.
        if (bytes.contains(0)) return null
        val text = bytes.toString(Charsets.UTF_8)
        val seen = HashMap<String, Int>()
        val symbols = SourceScanner.declarations(language, text).map {
            val name = listOf(it.owner, it.name).filter { part -> part.isNotEmpty() }.joinToString(".")
            // Repeated names get a count, in file order. Two `Foo.bar` in a.kt become
            // `a.kt#Foo.bar` and `a.kt#Foo.bar~2`, so adding one above shifts the ids below it.
            val count = seen.merge(name, 1, Int::plus)!!
            Symbol(if (count == 1) "$path#$name" else "$path#$name~$count", path, it)
        }
        return Indexed(path, language, text, modified, size, symbols)
    }

    private companion object {
        const val REFRESH_MILLIS = 2_000L
    }
}
