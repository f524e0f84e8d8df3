package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseTable
import com.altatix.diagram.schema.source.SqlSources
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Schemas read from the `CREATE TABLE` statements of [sources]' SQL files, each folder read once.
 * A table created again later in the folder replaces the earlier one; `ALTER TABLE` is not read.
 */
class DefaultDatabaseManager(private val sources: SqlSources) : DatabaseManager {
    private val read = mutableMapOf<String, List<CreateTables.Table>>()
    private val lock = Mutex()

    override suspend fun diagram(root: String): DatabaseDiagram? {
        val tables = tables(root).associateBy { it.id }.values.toList().ifEmpty { return null }
        val ids = tables.map { it.id }.toSet()
        return DatabaseDiagram(
            tables = tables.map { DatabaseTable(it.id, it.name, it.file, it.line, it.columns, it.primaryKey) },
            edges = tables.flatMap { table ->
                table.foreignKeys.map { key -> DatabaseEdge(table.id, resolve(key.table, ids), key.columns) }
            }.distinct(),
        )
    }

    override suspend fun rootFor(file: String): String? {
        val folder = sources.folders().entries.firstOrNull { file in it.value }?.key ?: return null
        return folder.takeIf { tables(it).isNotEmpty() }
    }

    /** The tables the files of [folder] create, in order. */
    private suspend fun tables(folder: String): List<CreateTables.Table> = lock.withLock {
        read[folder] ?: sources.folders()[folder].orEmpty()
            .flatMap { CreateTables.read(it, sources.read(it)) }
            .also { read[folder] = it }
    }

    /** A referenced table's id: the table of that id, else the one of that name in another schema. */
    private fun resolve(target: String, ids: Set<String>): String =
        target.takeIf { it in ids } ?: ids.firstOrNull { it.substringAfterLast('.') == target.substringAfterLast('.') } ?: target
}
