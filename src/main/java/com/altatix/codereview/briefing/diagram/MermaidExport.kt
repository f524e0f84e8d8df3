package com.altatix.codereview.briefing.diagram

import com.altatix.client.response.ChangeDiagramNode
import com.altatix.client.response.ChangeDiagramResponse
import java.net.URLEncoder

/**
 * Renders a change diagram as Markdown with an embedded Mermaid flowchart.
 * Unchanged nodes beyond the node cap are folded into a single count node
 * so the diagram stays readable on large changes.
 */
object MermaidExport {
    /** Cap on nodes drawn individually; changed nodes are always drawn, unchanged ones fill the rest. */
    const val MAX_NODES = 30

    /** Marker that identifies an exported diagram comment. */
    const val MARKER = "change-diagram"

    private const val MAX_LABEL = 80

    // Characters that Mermaid reads as markup inside a label; they are
    // entity-encoded rather than stripped or escaped.
    private const val MARKUP = "\"#<>[](){}|`*_~\\@&;"

    fun markdown(diagram: ChangeDiagramResponse): String =
        buildString {
            // Encoding the root turns spaces into '+', so the marker line stays three
            // space-separated tokens.
            appendLine("<!-- $MARKER ${diagram.kind} ${URLEncoder.encode(diagram.root, Charsets.UTF_8)} -->")
            appendLine("**${plain(diagram.title)}**: what this change adds, removes and changes.")
            appendLine()
            appendLine("```mermaid")
            appendLine(flowchart(diagram))
            appendLine("```")
            appendLine()

            val changed = diagram.nodes.filter { it.status != "unchanged" }
            if (changed.isEmpty()) appendLine("Nothing here differs between the two revisions.")
            listOf("changed" to "Changed", "added" to "Added", "removed" to "Removed").forEach { (status, word) ->
                changed.filter { it.status == status }.forEach { n ->
                    val changes =
                        if (n.changes.isEmpty()) {
                            ""
                        } else {
                            " (" + n.changes.joinToString { "`${code(it)}`" } + ")"
                        }
                    appendLine("- $word: `${code(n.id)}`$changes")
                }
            }
        }.trimEnd() + "\n"

    /** Just the Mermaid flowchart source. */
    fun flowchart(diagram: ChangeDiagramResponse): String {
        // Changed nodes survive any cap; unchanged ones fill whatever room is left.
        val changed = diagram.nodes.filter { it.status != "unchanged" }
        val shown =
            changed +
                diagram.nodes
                    .filter { it.status == "unchanged" }
                    .take((MAX_NODES - changed.size).coerceAtLeast(0))
        // Server-side omissions plus those cut by the cap. Example: 45 nodes with 5 changed shows
        // 30 and adds 15 to omitted.
        val left = diagram.omitted + (diagram.nodes.size - shown.size)

        val id = shown.withIndex().associate { (i, n) -> n.id to "n${i + 1}" }
        val out = mutableListOf("flowchart LR")
        // Nodes without a group are drawn at the top level, outside any subgraph.
        shown
            .filter { it.group == null }
            .forEach { flowchartNode(out, id, it, indent = "  ") }
        // Subgraphs are numbered in the order their group first appears.
        shown.filter { it.group != null }.groupBy { it.group!! }.entries.forEachIndexed { ci, (group, members) ->
            out += "  subgraph g${ci + 1}[\"${label(group)}\"]"
            members.forEach { flowchartNode(out, id, it, indent = "    ") }
            out += "  end"
        }

        // Edges touching a hidden node are dropped, so getValue below always finds both ends.
        diagram.edges
            .filter { it.from in id && it.to in id }
            .forEach { e ->
                val arrow =
                    when (e.status) {
                        "added" -> "==>"
                        "removed" -> "-.->"
                        else -> "-->"
                    }
                // Example: label "calls" with status "added" gives "calls, added".
                val text = listOfNotNull(e.label.takeIf { it.isNotBlank() }, e.status.takeIf { it != "unchanged" }).joinToString(", ")
                val mid = if (text.isEmpty()) "" else "|\"${label(text)}\"|"
                out += "  ${id.getValue(e.from)} $arrow$mid ${id.getValue(e.to)}"
            }

        if (left > 0) out += "  rest[\"${label("$left unchanged, not shown")}\"]:::rest"

        out += "  classDef added fill:#dafbe1,stroke:#1a7f37,color:#0f3d1e"
        out += "  classDef removed fill:#ffebe9,stroke:#cf222e,color:#5c1016,stroke-dasharray:4 3"
        out += "  classDef changed fill:#fff8c5,stroke:#9a6700,color:#3d2c00"
        out += "  classDef rest fill:none,stroke:#8c959f,color:#57606a,stroke-dasharray:2 3"
        return out.joinToString("\n")
    }

    /**
     * Text safe inside Mermaid node/edge labels. Tabs become spaces, control
     * characters are dropped and the length is capped; markup characters and a
     * leading list marker are entity-encoded, and the slashes of "://" and the
     * dot after "www" are encoded so they are not turned into links.
     */
    fun label(line: String): String {
        // Newlines are dropped here too, since they sort below space. The 80-character cap applies
        // before encoding, so the output can be longer.
        val s = line.replace("\t", " ").filter { it >= ' ' }.take(MAX_LABEL)
        // Position of a leading list marker, if any.
        val marker =
            Regex("^\\s*(?:\\d+(?=[.)])|[-+*](?=\\s|$))")
                .find(s)
                ?.range
                ?.last
                ?.let { if (s[it].isDigit()) it + 1 else it }
        val sb = StringBuilder()
        s.forEachIndexed { i, ch ->
            when {
                // Encode list markers and markup characters as entity codes.
                i == marker || ch in MARKUP -> {
                    // Mermaid entity codes take the form #code; with no leading ampersand. '#',
                    // '&' and ';' are in MARKUP, so input text cannot form an entity of its own.
                    sb.append('#').append(ch.code).append(';')
                }
                // The slashes of an autolink scheme separator.
                ch == '/' && (s.startsWith("://", i - 1) || s.startsWith("://", i - 2)) -> sb.append("#47;")
                // A "www." prefix would be linkified as a domain.
                ch == '.' && s.regionMatches(i - 3, "www", 0, 3, ignoreCase = true) -> sb.append("#46;")
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    private fun plain(s: String) = s.replace(Regex("""[`*_\[\]<>|]"""), "").replace('\n', ' ').take(120)

    /**
     * Backticks become apostrophes so the value cannot close its inline code span early.
     */
    private fun code(s: String) = s.replace("`", "'").replace('\n', ' ').take(160)

    private fun flowchartNode(
        out: MutableList<String>,
        id: Map<String, String>,
        n: ChangeDiagramNode,
        indent: String,
    ) {
        val lines =
            listOfNotNull(
                n.label,
                n.type.takeIf { it.isNotBlank() && it != n.label },
                "(${n.status})".takeIf { n.status != "unchanged" },
            ).flatMap { it.lines() }.filter { it.isNotBlank() }
        // The class suffix uses the status as is, matching the classDef lines below.
        out +=
            "$indent${id.getValue(n.id)}[\"${lines.joinToString("<br/>") { label(it) }}\"]" +
                if (n.status == "unchanged") "" else ":::${n.status}"
    }
}
