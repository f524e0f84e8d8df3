package com.altatix.workspace

/** The open folder's file tree: [files] are paths relative to the folder, with `/`. */
data class WorkspaceTree(val files: List<String>)

/** One file of the open folder: [skipped] says why it is not read ("too large", "binary"), null when it is. */
data class WorkspaceFile(val path: String, val skipped: String?)

/** A call from the declaration [from] to the declaration [to], made on [line] (1-based) of the caller's file. */
data class Edge(val from: String, val to: String, val line: Int)

/** A declaration as the call graph shows it: its [label] (a callable's ends in `()`), [owner] and [file]. */
data class GraphNode(val owner: String, val label: String, val file: String)

/** The declarations read from a text that is not saved. */
data class ParsedSnippet(val nodes: List<SnippetNode>)

/** A declaration in a snippet; lines are 1-based in the snippet and inclusive. A callable's [label] ends in `()`. */
data class SnippetNode(val label: String, val owner: String, val kind: String, val startLine: Int, val endLine: Int)

/** Something named in a call graph: `Owner.name()` for a callable. */
data class Labelled(val label: String)

/**
 * Who calls a declaration: ready-written [summary] lines, the call [sites] (at most a limit,
 * [moreSites] left out), [chains] of callers that reach it (outermost first, ending at it) and
 * the declarations it calls ([callees]).
 */
data class References(
    val summary: List<String>,
    val sites: List<CallSite>,
    val moreSites: Int,
    val chains: List<List<Labelled>>,
    val callees: List<Labelled>,
)

/**
 * A call of a declaration at [file]:[line], in the declaration [caller]. [code] is the line as
 * written; [result] says what is done with the result (blank when nothing is seen); [inLoop]
 * and [conditional] say whether it runs in a loop or on some paths only. [confidence] is
 * "exact" when the name belongs to one declaration only, else "possible".
 */
data class CallSite(
    val caller: String,
    val file: String,
    val line: Int,
    val code: String,
    val result: String,
    val inLoop: Boolean,
    val conditional: Boolean,
    val confidence: String,
)

/** The tests found for a name: test files [named] after it and tests [mentioning] it. */
data class TestHits(val named: List<String>, val mentioning: List<Mention>) {
    /** True when no test was found. */
    val empty: Boolean get() = named.isEmpty() && mentioning.isEmpty()
}

/** A test file that mentions a name, with the [lines] that do and their 1-based [numbers] in it. */
data class Mention(val file: String, val lines: List<String>, val numbers: List<Int>)
