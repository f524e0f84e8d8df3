package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseDiagram

/** The database schemas that SQL files declare, one per folder. */
interface DatabaseManager {
    /** The tables and foreign keys the SQL files of folder [root] create; null when they create none. */
    suspend fun diagram(root: String): DatabaseDiagram?

    /** The folder whose schema [file] belongs to; null when that folder creates no table. */
    suspend fun rootFor(file: String): String?
}
