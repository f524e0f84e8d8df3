package com.altatix.codereview.briefing.diagram

import com.altatix.client.response.ChangeDiagramResponse
import com.altatix.client.response.DatabaseDiagram
import com.altatix.diagram.schema.DatabaseManager
import com.altatix.diagram.schema.DefaultDatabaseManager
import com.altatix.diagram.schema.source.SqlSources

/**
 * SQL schema diff: parse the SQL files at each end into tables and columns, every table a node,
 * every column a row. Read from CREATE TABLE statements, so a column added by ALTER TABLE is
 * not drawn; the notes say so.
 */
object SchemaChange {

    /**
     * The SQL files at one end, given as path to text, as a [DatabaseManager].
     */
    fun manager(texts: Map<String, String>): DatabaseManager = DefaultDatabaseManager(object : SqlSources {
        override suspend fun folders(): Map<String, List<String>> =
            texts.keys.sorted().groupBy { it.substringBeforeLast('/', missingDelimiterValue = "") }

        override suspend fun read(file: String): String = texts[file] ?: ""
    })

    private fun side(diagram: DatabaseDiagram?): DiagramSide {
        if (diagram == null) return DiagramSide(emptyList(), emptyList())
        val nodes = diagram.tables.map { t ->
            DiagramNode(
                id = t.id,
                label = t.name,
                type = "table",
                group = null,
                file = t.file,
                line = t.line,
                facts = buildMap {
                    t.columns.forEach { c ->
                        put(c.name, c.type + (if (c.nullable) "" else " not null") + (c.defaultValue?.let { " default $it" } ?: ""))
                    }
                    put("primary key", t.primaryKey.joinToString())
                },
            )
        }
        val known = nodes.map { it.id }.toSet()
        return DiagramSide(nodes, diagram.edges.filter { it.from in known && it.to in known }.map { DiagramEdge(it.from, it.to, label = it.columns.joinToString()) })
    }

    /** Build the diff for root from each end's SQL texts. */
    suspend fun diagram(root: String, baseTexts: Map<String, String>, headTexts: Map<String, String>): ChangeDiagramResponse {
        val base = manager(baseTexts).diagram(root)
        val head = manager(headTexts).diagram(root)
        val notes = buildList {
            if (base == null) add("This SQL folder is new in the range: every table is added.")
            if (head == null) add("This SQL folder is gone at the head: every table is removed.")
            add("Read from CREATE TABLE statements: a column added by ALTER TABLE is not drawn.")
        }
        return GraphDiff.of(
            kind = "database",
            root = root,
            title = "Schema" + if (root.isEmpty()) "" else " in $root",
            base = side(base),
            head = side(head),
            notes = notes,
        )
    }
}
