package com.altatix.workspace

import com.altatix.sourceparser.SourceText

/**
 * The calls between the indexed declarations, found by name: each `name(` in a file's code
 * (comments and strings left out) is a call of every declaration with that name, made by
 * the smallest declaration around it. A call on a type's name (`Type.name(`) narrows to that
 * type's declarations when it has one so named.
 */
internal class CallGraph(files: Collection<CodeIndex.Indexed>) {
    private val symbols = files.flatMap { it.symbols }.associateBy { it.id }
    private val sites = HashMap<String, MutableList<CallSite>>()
    private val outgoing = HashMap<String, MutableList<Edge>>()
    private val incoming = HashMap<String, MutableList<Edge>>()

    /** A loop or branch: its code from column [from] of [line] down to [end] (0-based lines). */
    private class Block(val line: Int, val from: Int, val end: Int) {
        fun holds(line: Int, column: Int) = (line == this.line && column >= from) || line in this.line + 1..end
    }

    init {
        val byName = symbols.values.groupBy { it.declaration.name }
        files.forEach { calls(it, byName) }
    }

    /** Who calls [id], and what it calls. */
    fun references(id: String): References {
        val symbol = known(id)
        val found = sites[id].orEmpty()
        val summary = if (found.isEmpty()) emptyList() else listOf(
            "${found.size} call sites in ${found.map { it.file }.distinct().size} files, " +
                "from ${found.map { it.caller }.distinct().size} callers, found by the name ${symbol.declaration.name}",
        )
        val chain = chain(id)
        return References(
            summary = summary,
            sites = found.take(MAX_SITES),
            moreSites = (found.size - MAX_SITES).coerceAtLeast(0),
            chains = if (chain.size > 1) listOf(chain) else emptyList(),
            callees = outgoing[id].orEmpty().map { it.to }.distinct().map { Labelled(symbols.getValue(it).qualified) },
        )
    }

    /** The calls out of [id] or into it. */
    fun edges(id: String, outgoing: Boolean): List<Edge> {
        known(id)
        return (if (outgoing) this.outgoing else incoming)[id].orEmpty()
    }

    /** [id] as a graph node, or null. */
    fun node(id: String): GraphNode? =
        symbols[id]?.let { GraphNode(it.declaration.owner, it.label, it.path) }

    private fun known(id: String) = symbols[id] ?: throw NoSuchElementException("No declaration $id in the code index.")

    /** One chain of callers up to [id]: the first caller of each step not yet in it, outermost first. */
    private fun chain(id: String): List<Labelled> {
        val chain = mutableListOf(id)
        while (chain.size < MAX_CHAIN) {
            chain += incoming[chain.last()].orEmpty().map { it.from }.firstOrNull { it !in chain } ?: break
        }
        return chain.asReversed().map { Labelled(symbols.getValue(it).qualified) }
    }

    private fun calls(file: CodeIndex.Indexed, byName: Map<String, List<CodeIndex.Symbol>>) {
        val source = SourceText(file.language, file.text)
        val loops = blocks(source, LOOP)
        val branches = blocks(source, BRANCH)
        source.code.forEachIndexed { i, line ->
            for (match in CALL.findAll(line)) {
                val name = match.groupValues[1]
                val named = byName[name] ?: continue
                val column = match.range.first
                val before = line.substring(0, column)
                // `Type.name(` calls the declarations of that type when there are any.
                val receiver = RECEIVER_TYPE.find(before)?.groupValues?.get(1)
                val targets = named.filter { receiver in it.declaration.owner.split('.') }.ifEmpty { named }
                // A declaration's own header is not a call.
                if (DECLARING.containsMatchIn(before)) continue
                if (targets.any { it.path == file.path && it.declaration.startLine == i + 1 }) continue
                val caller = file.symbols
                    .filter { i + 1 in it.declaration.startLine..it.declaration.endLine }
                    .minByOrNull { it.declaration.endLine - it.declaration.startLine }
                val site = CallSite(
                    caller = caller?.qualified ?: "(top level)",
                    file = file.path,
                    line = i + 1,
                    code = source.lines[i],
                    result = result(before),
                    inLoop = loops.any { it.holds(i, column) },
                    conditional = branches.any { it.holds(i, column) } || INLINE_BRANCH.containsMatchIn(before),
                    confidence = if (targets.size == 1) "exact" else "possible",
                )
                targets.forEach { target ->
                    sites.getOrPut(target.id) { mutableListOf() } += site
                    if (caller != null) {
                        val edge = Edge(caller.id, target.id, i + 1)
                        outgoing.getOrPut(caller.id) { mutableListOf() } += edge
                        incoming.getOrPut(target.id) { mutableListOf() } += edge
                    }
                }
            }
        }
    }

    /** The blocks the [keyword]s open, each from the end of its header. */
    private fun blocks(source: SourceText, keyword: Regex): List<Block> =
        source.code.flatMapIndexed { i, line ->
            keyword.findAll(line).map { Block(i, source.headerEnd(i, it.range.last + 1), source.end(i)) }.toList()
        }

    /** What the code before a call does with its result: "returned", "assigned to x", or blank. */
    private fun result(before: String): String {
        val statement = before.replace(RECEIVER, "")
        if (RETURN.containsMatchIn(statement)) return "returned"
        return ASSIGNED.find(statement)?.let { "assigned to ${it.groupValues[1]}" } ?: ""
    }

    private companion object {
        const val MAX_SITES = 50
        const val MAX_CHAIN = 5
        val CALL = Regex("""\b([A-Za-z_]\w*)\s*\(""")
        val DECLARING = Regex("""\b(?:fun|def|func|function|class)\s+[\w.<>, ]*$""")
        val LOOP = Regex("""\b(?:for|while|do|forEach|repeat)\b""")
        val BRANCH = Regex("""\b(?:if|else|elif|when|switch|case|catch|except)\b""")
        val INLINE_BRANCH = Regex("""\?\.|\?:|&&|\|\||\s\?\s""")
        val RECEIVER_TYPE = Regex("""\b(\w+)\s*[?!]*\.\s*$""")
        val RECEIVER = Regex("""[\w$.?!]*$""")
        val RETURN = Regex("""\breturn\s*$""")
        val ASSIGNED = Regex(
            """^\s*(?:(?:val|var|let|const|final)\s+)?(?:[\w<>\[\]?,.]+\s+)?([\w.]+)\s*(?::[\w<>?,. \[\]]*)?:?=\s*$""",
        )
    }
}
