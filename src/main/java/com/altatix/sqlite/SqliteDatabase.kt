package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * One SQLite database file, reached through Exposed. Writes run one at a time; reads run beside
 * them, which the file's write-ahead log allows.
 */
class SqliteDatabase private constructor(private val database: Database) {

    /**
     * The tables a database holds. [filename] names its file, though [open] is given the whole
     * path; [version] is recorded in the file's `user_version`.
     */
    data class Schema(val tables: List<Table>, val filename: String, val version: Int)

    private val writing = ReentrantLock()

    /** Runs [block] in a transaction and returns what it returns. */
    fun <T> read(block: () -> T): T = transaction(database) { block() }

    /** Runs [block] in a transaction, one writer at a time, and commits what it changed. */
    fun <T> write(block: () -> T): T = writing.withLock { transaction(database) { block() } }

    companion object {
        /**
         * Opens the database file at [path], creating it and its folder when missing. Tables the
         * file lacks are created and columns a table gained are added; rows already there stay.
         */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            val file = path.toAbsolutePath()
            file.parent?.let { Files.createDirectories(it) }
            val url = "jdbc:sqlite:$file"
            // The journal mode is kept in the file; it cannot change inside a transaction.
            DriverManager.getConnection(url).use { c -> c.createStatement().use { it.execute("PRAGMA journal_mode=WAL") } }
            val database = Database.connect(
                url,
                driver = "org.sqlite.JDBC",
                databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
            )
            transaction(database) {
                val tables = schema.tables.toTypedArray()
                SchemaUtils.create(*tables)
                SchemaUtils.addMissingColumnsStatements(*tables).forEach { exec(it) }
                exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
            }
            return SqliteDatabase(database)
        }
    }
}
