package com.altatix.codereview.briefing.diagram

import com.altatix.client.response.ChangeDiagramEdge
import com.altatix.client.response.ChangeDiagramNode
import com.altatix.client.response.ChangeDiagramResponse

/**
 * The change graph, derived by comparing the base and head sides of a diagram:
 *
 *   changed    — present on both sides, but with differing facts.
 *   added      — in the head revision but not the base one.
 *   removed    — in the base revision but not the head one.
 *   unchanged  — context, kept only because something around it changed, so the
 *                reviewer can see where in the landscape the change sits.
 *                Unrelated nodes are dropped.
 */
object GraphDiff {

  /** How many unchanged context nodes to keep at most. */
  const val MAX_CONTEXT = 24

  /** Facts shown on a changed node are a digest, not a second inventory. */
  private const val MAX_FACTS = 5

  private val ORDER = listOf("changed", "added", "removed", "unchanged")

  fun of(
    kind: String,
    root: String,
    title: String,
    base: DiagramSide,
    head: DiagramSide,
    notes: List<String> = emptyList(),
  ): ChangeDiagramResponse {
    val before = base.nodes.associateBy { it.id }
    val after = head.nodes.associateBy { it.id }

    val nodes = (after.keys + before.keys).map { id ->
      val b = before[id]
      val h = after[id]
      val shown = h ?: b!!

      val differing = if (b != null && h != null) {
        (b.facts.keys + h.facts.keys).filter { b.facts[it] != h.facts[it] }
      } else {
        emptyList()
      }

      val status = when {
        b == null -> "added"
        h == null -> "removed"
        differing.isNotEmpty() -> "changed"
        else -> "unchanged"
      }

      ChangeDiagramNode(
        id = id,
        label = shown.label,
        type = shown.type,
        group = shown.group,
        status = status,
        changes = differing.take(MAX_FACTS),
        file = shown.file,
        line = shown.line,
        // Head whenever the node exists there, otherwise base.
        revision = if (h == null) "base" else "head",
      )
    }

    // One arrow per relation, even when both sides have it. Head's version of a
    // shared edge is the one that represents it.
    val was = base.edges.associateBy { it.from to it.to }
    val now = head.edges.associateBy { it.from to it.to }
    val edges = (now.keys + was.keys).map { key ->
      val edge = now[key] ?: was.getValue(key)
      ChangeDiagramEdge(
        from = edge.from,
        to = edge.to,
        label = edge.label,
        status = when {
          key !in was -> "added"
          key !in now -> "removed"
          else -> "unchanged"
        },
      )
    }

    val changed = nodes.filter { it.status != "unchanged" }.map { it.id }.toSet()
    val moved = edges.filter { it.status != "unchanged" }.flatMap { listOf(it.from, it.to) }.toSet()

    // Context is the unchanged nodes at either end of an added or removed edge, and
    // the neighbours of a node that is not unchanged, capped at MAX_CONTEXT.
    val touching = edges
      .filter { it.from in changed || it.to in changed }
      .flatMap { listOf(it.from, it.to) }
      .toSet()

    val context: Set<String> = nodes
      .filter { it.status == "unchanged" && (it.id in moved || it.id in touching) }
      .take(MAX_CONTEXT)
      .map { it.id }
      .toSet()

    val kept = changed + context

    return ChangeDiagramResponse(
      kind = kind,
      root = root,
      title = title,
      nodes = nodes
        .filter { it.id in kept }
        .sortedWith(compareBy({ ORDER.indexOf(it.status) }, { it.id })),
      edges = edges
        .filter { it.from in kept && it.to in kept }
        .sortedWith(compareBy({ it.from }, { it.to })),
      // Number of nodes left out, so the reviewer knows the graph is a selection.
      omitted = nodes.size - kept.size,
      notes = notes + if (changed.isEmpty() && moved.isEmpty()) {
        listOf("Nothing in this diagram differs between the two revisions.")
      } else {
        emptyList()
      },
    )
  }
}
