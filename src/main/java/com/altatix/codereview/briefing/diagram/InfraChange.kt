/*
 * Builds a before-and-after infrastructure diagram for one Terraform directory from two revisions'
 * file texts. Each revision's texts are grouped by directory, read with TerraformReader into an
 * InfraGraph, and built for the requested root. The two results become diff sides that GraphDiff
 * compares. Each component carries the top-level keys of its source block as facts, sliced from
 * the same texts, and notes record files that could not be read.
 */
package com.altatix.codereview.briefing.diagram

import com.altatix.client.response.ChangeDiagramResponse
import com.altatix.client.response.InfraDiagram
import com.altatix.diagram.infra.InfraGraph
import com.altatix.diagram.infra.TerraformReader

internal object InfraChange {
    fun graph(texts: Map<String, String>): InfraGraph {
        val files = texts.keys.filterNot { ".terraform/" in it }
        // Files are keyed by their directory, with "" for a path without a slash; a file whose
        // read throws contributes nothing instead of failing its directory.
        return InfraGraph(
            files.groupBy { it.substringBeforeLast('/', "") }
                .mapValues { (_, paths) ->
                    paths.flatMap { runCatching { TerraformReader.read(it, texts.getValue(it)) }.getOrDefault(emptyList()) }
                },
        )
    }

    fun diagram(root: String, baseTexts: Map<String, String>, headTexts: Map<String, String>): ChangeDiagramResponse {
        val base = graph(baseTexts).build(root)
        val head = graph(headTexts).build(root)
        val notes =
            buildList {
                if (base == null) add("This Terraform root is new in the range: every component is added.")
                if (head == null) add("This Terraform root is gone at the head: every component is removed.")
                // Root files are read again here only to find the ones that throw, because graph()
                // drops those failures without a trace.
                for ((side, texts) in listOf("base" to baseTexts, "head" to headTexts)) {
                    texts.filter { (path, text) ->
                        path.substringBeforeLast('/', "") == root && runCatching { TerraformReader.read(path, text) }.isFailure
                    }.keys.forEach { add("$it could not be read at the $side: its components are left out of that side.") }
                }
                add("Read from the .tf files of each revision: configured infrastructure, not deployed state.")
            }
        return GraphDiff.of(
            kind = "infrastructure",
            root = root,
            title = "Infrastructure" + (if (root.isEmpty()) "" else " in $root"),
            base = side(base, baseTexts),
            head = side(head, headTexts),
            notes = notes,
        )
    }

    /** Turns one revision's diagram into a diff side, labelling every component with its block's top-level keys. */
    private fun side(
        diagram: InfraDiagram?,
        texts: Map<String, String>,
    ): DiagramSide {
        // A null diagram, which the notes report as a new or gone root, becomes a side with no
        // nodes or edges.
        if (diagram == null) return DiagramSide(emptyList(), emptyList())
        val groups = diagram.groups.associateBy { it.id }
        val nodes =
            diagram.nodes.map { n ->
                val lines = texts[n.file]?.lines()
                val block = lines?.subList((n.line - 1).coerceIn(0, lines.size), n.endLine.coerceIn(0, lines.size)).orEmpty()
                DiagramNode(
                    id = n.id,
                    label = n.name,
                    type = n.service.ifBlank { n.type },
                    group = n.group?.let { groups[it]?.label ?: it },
                    file = n.file,
                    line = n.line,
                    facts = attributes(block) + ("type" to n.type),
                )
            }
        val edges = diagram.edges.map { DiagramEdge(it.from, it.to, it.label) }
        return DiagramSide(nodes, edges)
    }

    /** The body lines of one HCL block, grouped under the top-level key they belong to. */
    private fun attributes(block: List<String>): Map<String, String> {
        val facts = mutableMapOf<String, String>()
        var key = ""
        var depth = 0
        block
            .drop(1)
            .dropLast(1)
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("//") }
            .forEach { line ->
                if (depth == 0) key = line.substringBefore('=').substringBefore('{').trim().substringBefore(' ').ifEmpty { key }
                // Depth is opening minus closing braces and brackets, floored at zero.
                depth = (depth + line.count { it == '{' || it == '[' } - line.count { it == '}' || it == ']' }).coerceAtLeast(0)
                facts.merge(key, line) { a, b -> "$a\n$b" }
            }
        return facts
    }
}
