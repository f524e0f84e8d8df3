package com.altatix.diagram.schema.source

/** Where a schema's SQL files come from. */
interface SqlSources {
    /** The SQL files by folder (`""` for the top), each folder's files in the order they apply. */
    suspend fun folders(): Map<String, List<String>>

    /** The text of [file]; empty when it has none. */
    suspend fun read(file: String): String
}
