package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseColumn

/**
 * Reads the `CREATE TABLE` statements of a SQL text: each table's columns (type, NOT NULL,
 * DEFAULT), its primary key and its foreign keys, written on a column or on the table.
 */
internal object CreateTables {
    /** A foreign key over [columns] to the table whose id is [table]. */
    class ForeignKey(val table: String, val columns: List<String>)

    /** One created table; [id] is its qualified name, unquoted and lowercased. */
    class Table(
        val id: String,
        val name: String,
        val file: String,
        val line: Int,
        val columns: List<DatabaseColumn>,
        val primaryKey: List<String>,
        val foreignKeys: List<ForeignKey>,
    )

    /**
     * An identifier: double-quoted, backticked, bracketed, or bare word characters and $.
     */
    private const val IDENT = """(?:"[^"]+"|`[^`]+`|\[[^\]]+]|[\w$]+)"""
    /**
     * Anchored at the statement start and ends on the '(' opening the body; group 1 is the dotted
     * table name.
     */
    private val CREATE = Regex(
        """^\s*CREATE\s+(?:OR\s+REPLACE\s+)?(?:(?:GLOBAL|LOCAL)\s+)?(?:(?:TEMP|TEMPORARY|UNLOGGED)\s+)?TABLE\s+""" +
            """(?:IF\s+NOT\s+EXISTS\s+)?($IDENT(?:\s*\.\s*$IDENT)*)\s*\(""",
        RegexOption.IGNORE_CASE,
    )
    private val NAME = Regex("""^\s*($IDENT)""")
    private val COLUMNS = Regex("""\(([^)]*)\)""")
    private val TABLE_PRIMARY = Regex("""^PRIMARY\s+KEY\s*\(""", RegexOption.IGNORE_CASE)
    private val TABLE_FOREIGN = Regex("""^FOREIGN\s+KEY\s*\(([^)]*)\)\s*REFERENCES\s+($IDENT(?:\s*\.\s*$IDENT)*)""", RegexOption.IGNORE_CASE)
    /** Table constraints and indexes; `key varchar(20)` is a column, `KEY idx (col)` is not. */
    private val OTHER = Regex(
        """^(UNIQUE|CHECK|EXCLUDE|FULLTEXT|SPATIAL)\b|^(KEY|INDEX)\b(\s+\w+)?\s*\((?!\s*\d)""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Cuts a leading CONSTRAINT name so the rest is read as PRIMARY, FOREIGN or other.
     */
    private val CONSTRAINT = Regex("""^CONSTRAINT\s+$IDENT\s*""", RegexOption.IGNORE_CASE)

    /** Where a column's type ends: the first of its constraints. */
    private val TYPE_END = Regex(
        """\s(NOT\s+NULL|NULL|DEFAULT|PRIMARY\s+KEY|REFERENCES|UNIQUE|CHECK|CONSTRAINT|COLLATE|GENERATED|AUTO_?INCREMENT|COMMENT)\b""",
        RegexOption.IGNORE_CASE,
    )
    private val NOT_NULL = Regex("""\bNOT\s+NULL\b""", RegexOption.IGNORE_CASE)
    private val PRIMARY = Regex("""\bPRIMARY\s+KEY\b""", RegexOption.IGNORE_CASE)
    /**
     * A quoted string with '' escapes, a parenthesised expression one level deep, or a word with
     * arguments such as now().
     */
    private val DEFAULT = Regex("""\bDEFAULT\s+('(?:[^']|'')*'|\((?:[^()]|\([^()]*\))*\)|[^\s(]+(?:\([^)]*\))?)""", RegexOption.IGNORE_CASE)
    private val REFERENCES = Regex("""\bREFERENCES\s+($IDENT(?:\s*\.\s*$IDENT)*)""", RegexOption.IGNORE_CASE)

    /** The tables [text], the file at [path], creates, in order. */
    fun read(path: String, text: String): List<Table> {
        // Comments are blanked first so their semicolons, quotes and parentheses cannot mislead
        // the scans.
        val code = uncomment(text)
        return statements(code).mapNotNull { start ->
            val lead = (start until code.length).firstOrNull { !code[it].isWhitespace() } ?: code.length
            // Matched against at most 2000 characters from the first non-space, keeping regex work
            // bounded.
            val create = CREATE.find(code.substring(start, code.length.coerceAtMost(lead + 2000))) ?: return@mapNotNull null
            // The pattern ends on the '(', so open is its offset.
            val open = start + create.range.last
            val close = closing(code, open) ?: return@mapNotNull null
            // Counting lines from the first non-space skips blank lines before the statement.
            val at = start + create.value.indexOfFirst { !it.isWhitespace() }
            table(path, 1 + code.substring(0, at).count { it == '\n' }, name(create.groupValues[1]), code.substring(open + 1, close))
        }
    }

    private fun table(path: String, line: Int, name: String, body: String): Table {
        val columns = mutableListOf<DatabaseColumn>()
        val primary = mutableListOf<String>()
        val foreign = mutableListOf<ForeignKey>()
        for (raw in split(body)) {
            val item = raw.trim().replace(CONSTRAINT, "")
            when {
                // Order matters: index and check items are skipped first, and plain columns come
                // last.
                item.isEmpty() || OTHER.containsMatchIn(item) -> Unit
                TABLE_PRIMARY.containsMatchIn(item) -> primary += names(COLUMNS.find(item)?.groupValues?.get(1))
                TABLE_FOREIGN.containsMatchIn(item) -> TABLE_FOREIGN.find(item)!!.let {
                    foreign += ForeignKey(name(it.groupValues[2]).lowercase(), names(it.groupValues[1]))
                }
                else -> {
                    val column = NAME.find(item) ?: continue
                    val columnName = unquote(column.groupValues[1])
                    val rest = item.substring(column.range.last + 1)
                    // ' integer NOT NULL' gives type 'integer'; with no constraint keyword the
                    // whole rest is the type.
                    val type = (" $rest").let { r -> TYPE_END.find(r)?.let { r.substring(0, it.range.first) } ?: r }
                    val isPrimary = PRIMARY.containsMatchIn(rest)
                    // A column-level PRIMARY KEY makes it non-nullable even without NOT NULL.
                    columns += DatabaseColumn(
                        name = columnName,
                        type = type.trim().replace(Regex("""\s+"""), " "),
                        nullable = !isPrimary && !NOT_NULL.containsMatchIn(rest),
                        defaultValue = DEFAULT.find(rest)?.groupValues?.get(1),
                    )
                    if (isPrimary) primary += columnName
                    REFERENCES.find(rest)?.let { foreign += ForeignKey(name(it.groupValues[1]).lowercase(), listOf(columnName)) }
                }
            }
        }
        // A key declared on the table makes its columns NOT NULL, as one declared on the column does.
        val keyed = columns.map { if (it.name in primary) it.copy(nullable = false) else it }
        return Table(name.lowercase(), name, path, line, keyed, primary, foreign)
    }

    /** [text] with `--` and block comments turned to spaces, line breaks and quoted text kept. */
    private fun uncomment(text: String): String {
        // Edited in a copy of equal length, so offsets and line numbers match text.
        val out = StringBuilder(text)
        var i = 0
        var quote: Char? = null
        while (i < text.length) {
            val c = text[i]
            when {
                // A doubled '' closes and reopens at once, so it stays quoted.
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' || c == '`' -> quote = c
                // Blanks to the newline but keeps it, so line counts stay right.
                text.startsWith("--", i) -> while (i < text.length && text[i] != '\n') out.setCharAt(i++, ' ')
                text.startsWith("/*", i) -> {
                    val end = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                    while (i < end) { if (text[i] != '\n') out.setCharAt(i, ' '); i++ }
                    // continue skips the i++ below, since i already points past the comment.
                    continue
                }
            }
            i++
        }
        return out.toString()
    }

    /** The offsets where the statements of [code] start: the start, and after each `;` outside quotes. */
    private fun statements(code: String): List<Int> {
        val starts = mutableListOf(0)
        var quote: Char? = null
        code.forEachIndexed { i, c ->
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' || c == '`' -> quote = c
                // The last start may equal the length; its empty statement matches no CREATE.
                c == ';' -> starts += i + 1
            }
        }
        return starts
    }

    /** The offset of the `)` closing the `(` at [open], outside quotes; null when there is none. */
    private fun closing(code: String, open: Int): Int? {
        var depth = 0
        var quote: Char? = null
        for (i in open until code.length) {
            val c = code[i]
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' || c == '`' -> quote = c
                c == '(' -> depth++
                c == ')' -> if (--depth == 0) return i
            }
        }
        return null
    }

    /** The items of a table body, split at its top-level commas. */
    private fun split(body: String): List<String> {
        val items = mutableListOf<String>()
        var depth = 0
        var quote: Char? = null
        var from = 0
        body.forEachIndexed { i, c ->
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' || c == '`' -> quote = c
                c == '(' -> depth++
                c == ')' -> depth--
                c == ',' && depth == 0 -> { items += body.substring(from, i); from = i + 1 }
            }
        }
        // The tail after the last top-level comma is the final item; a trailing comma yields an
        // empty one.
        return items + body.substring(from)
    }

    /** A qualified name unquoted: `"public"."Users"` is `public.Users`. */
    private fun name(qualified: String): String =
        Regex(IDENT).findAll(qualified).joinToString(".") { unquote(it.value) }

    /** Column names of a list such as `"id", tenant_id`. */
    private fun names(list: String?): List<String> =
        list.orEmpty().split(',').map { unquote(it.trim()) }.filter(String::isNotEmpty)

    /**
     * Strips one layer of quoting: '[order]' becomes 'order'.
     */
    private fun unquote(ident: String): String =
        ident.removeSurrounding("\"").removeSurrounding("`").removePrefix("[").removeSuffix("]")
}
