package com.altatix.client.response

/** What changed in one diagram between base and head: the nodes and edges kept, and how many were left out. */
data class ChangeDiagramResponse(
    val kind: String,
    val root: String,
    val title: String,
    val nodes: List<ChangeDiagramNode>,
    val edges: List<ChangeDiagramEdge>,
    /** Nodes left out, so the reader knows the graph is a selection. */
    val omitted: Int,
    val notes: List<String>,
)

/** A node of a change diagram; [status] is `changed`, `added`, `removed` or `unchanged`. */
data class ChangeDiagramNode(
    val id: String,
    val label: String,
    val type: String,
    val group: String?,
    val status: String,
    /** The facts that differ between the two sides. */
    val changes: List<String>,
    val file: String,
    val line: Int,
    /** `head` when the node exists there, otherwise `base`. */
    val revision: String,
)

/** An edge of a change diagram; [status] is `added`, `removed` or `unchanged`. */
data class ChangeDiagramEdge(val from: String, val to: String, val label: String, val status: String)

/** A diagram the briefing offers, and why; [kind] is `infrastructure`, `database`, `sequence`, `activity`, `codemap` or `none`. */
data class DiagramChoice(
    val kind: String,
    val why: String,
    val title: String = "",
    val root: String? = null,
    val symbolId: String? = null,
    val file: String? = null,
    val line: Int? = null,
)

/** A diagram as markdown with its Mermaid source. */
data class DiagramMarkdownResponse(val markdown: String)

/** The infrastructure of one Terraform root: its resources, grouped, and how they connect. */
data class InfraDiagram(val groups: List<InfraGroup>, val nodes: List<InfraNode>, val edges: List<InfraEdge>)

/** A group of infrastructure nodes (a module, say). */
data class InfraGroup(val id: String, val label: String)

/** One infrastructure block, where it is declared ([line] to [endLine]). */
data class InfraNode(
    val id: String,
    val name: String,
    val type: String,
    /** The cloud service it belongs to, blank when unknown. */
    val service: String,
    val group: String?,
    val file: String,
    val line: Int,
    val endLine: Int,
)

/** A reference from one infrastructure node to another. */
data class InfraEdge(val from: String, val to: String, val label: String)

/** A database schema: its tables and the foreign keys between them. */
data class DatabaseDiagram(val tables: List<DatabaseTable>, val edges: List<DatabaseEdge>)

/** A table, where it is declared. */
data class DatabaseTable(
    val id: String,
    val name: String,
    val file: String,
    val line: Int,
    val columns: List<DatabaseColumn>,
    val primaryKey: List<String>,
)

/** A column of a table. */
data class DatabaseColumn(val name: String, val type: String, val nullable: Boolean, val defaultValue: String?)

/** A foreign key from table [from] to table [to] over [columns]. */
data class DatabaseEdge(val from: String, val to: String, val columns: List<String>)
