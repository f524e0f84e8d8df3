package com.altatix.workspace

import com.altatix.codemap.PathRules

/**
 * The project map's facts about calls: every declaration of the open folder and the declarations
 * that call it, read from the code index's call graph. A snapshot: [of] reads the workspace once,
 * so it answers for the code as it was then.
 */
class ProjectMapFacts private constructor(
    private val nodes: Map<String, GraphNode>,
    private val calledBy: Map<String, Set<String>>,
) {
    /** A declaration [id] that calls into the asked ones, [hops] calls away (1: it calls one of them). */
    data class Reach(val id: String, val node: GraphNode, val hops: Int)

    /** The ids of the declarations in [file]. */
    fun declarations(file: String): List<String> = nodes.filterValues { it.file == file }.keys.toList()

    /** The ids of the declarations [name] names: an id, a name (`run` or `run()`), or `Owner.name`. */
    fun named(name: String): List<String> {
        if (name in nodes) return listOf(name)
        val bare = name.trim().removeSuffix("()")
        return nodes.filterValues {
            val qualified = listOf(it.owner, it.label.removeSuffix("()")).filter { p -> p.isNotEmpty() }.joinToString(".")
            qualified == bare || qualified.endsWith(".$bare")
        }.keys.toList()
    }

    /** Whether [reach] is declared in a test file. */
    fun isTest(reach: Reach): Boolean = PathRules.category(reach.node.file, true) == "test"

    /** What calls into [ids], up to [hops] calls away, nearest first; the asked ones are left out. */
    fun callers(ids: Collection<String>, hops: Int = 3): List<Reach> {
        val seen = ids.toMutableSet()
        var ring = ids.toList()
        val found = mutableListOf<Reach>()
        for (hop in 1..hops) {
            ring = ring.flatMap { calledBy[it].orEmpty() }.filter { seen.add(it) }
            ring.mapNotNullTo(found) { id -> nodes[id]?.let { Reach(id, it, hop) } }
        }
        return found
    }

    companion object {
        /** The facts of [workspace]'s code index: its declarations and the calls into each. Blocks while it reads. */
        fun of(workspace: WorkspaceManager): ProjectMapFacts {
            val index = workspace.index
            val ids = index.paths().flatMap { path -> index.outline(path).map { it.id } }
            val nodes = ids.mapNotNull { id -> index.node(id)?.let { id to it } }.toMap()
            val calledBy = nodes.keys.associateWith { id -> index.edges(id, outgoing = false).map { it.from }.toSet() }
            return ProjectMapFacts(nodes, calledBy)
        }
    }
}
