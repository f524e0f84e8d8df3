package com.altatix.sourceparser

/**
 * A file's text as the scanner reads it: [lines] as written and [code], the same lines with
 * comments and string contents blanked. Line indexes here are 0-based.
 */
class SourceText(val language: Language, text: String) {
    /** The lines as written. */
    val lines: List<String> = text.lines()

    /** The lines with comments and the insides of strings blanked, column for column. */
    val code: List<String> = language.syntax.mask(text).lines()

    /**
     * The last line of the statement or declaration that starts on line [start]. In braced
     * languages it ends on the first line where its brackets are all closed and the next line
     * does not go on (is not indented deeper, and does not open its body with `{`). In Python
     * it ends before the next line, outside brackets, indented no deeper than [start].
     */
    fun end(start: Int): Int {
        if (code[start].isBlank()) return start
        val indent = indent(code[start])
        var depth = 0
        var last = start
        for (i in start until code.size) {
            val line = code[i]
            if (language.syntax.indented) {
                if (i > start && depth <= 0 && line.isNotBlank() && indent(line) <= indent) return last
            }
            // A line that starts by closing brackets (`} else {`) is read from after them.
            val from = if (i == start) line.indexOfFirst { it !in CLOSERS && !it.isWhitespace() }.coerceAtLeast(0) else 0
            for (k in from until line.length) {
                when (line[k]) {
                    '{', '(', '[' -> depth++
                    '}', ')', ']' -> if (--depth < 0) return i
                }
            }
            if (line.isNotBlank()) last = i
            if (!language.syntax.indented && depth <= 0) {
                val next = (i + 1 until code.size).firstOrNull { code[it].isNotBlank() } ?: return i
                if (indent(code[next]) <= indent && !code[next].trimStart().startsWith("{")) return i
            }
        }
        return last
    }

    /** The first line of the body of the declaration on lines [start]..[end]: after its `{` (Python: its `:`). */
    fun body(start: Int, end: Int): Int {
        val opener = if (language.syntax.indented) ':' else '{'
        var depth = 0
        for (i in start..end) {
            for (c in code[i]) {
                when (c) {
                    '(', '[' -> depth++
                    ')', ']' -> depth--
                    opener -> if (depth == 0) return i + 1
                }
            }
        }
        return end + 1
    }

    /** The declaration's header from line [start]: up to its body or initializer, on one line. */
    fun signature(start: Int, end: Int): String {
        val range = start..minOf(end, start + 4)
        val masked = range.joinToString(" ") { code[it] }
        val text = range.joinToString(" ") { lines[it] }
        var depth = 0
        for ((k, c) in masked.withIndex()) {
            when (c) {
                '(', '[' -> depth++
                ')', ']' -> depth--
                in language.syntax.headerEnds -> if (depth == 0 && k > 0) return squeeze(text.substring(0, k))
            }
        }
        return squeeze(lines[start])
    }

    /**
     * Where the condition or header of the keyword ending at column [at] of line [line] ends:
     * after its parenthesis when one follows, else at the first `{` or `:` after it, else [at].
     */
    fun headerEnd(line: Int, at: Int): Int {
        val text = code[line]
        val open = (at until text.length).firstOrNull { !text[it].isWhitespace() }
        if (open != null && text[open] == '(') {
            var depth = 0
            for (k in open until text.length) {
                if (text[k] == '(') depth++
                if (text[k] == ')' && --depth == 0) return k + 1
            }
            return text.length
        }
        val body = (at until text.length).firstOrNull { text[it] == '{' || text[it] == ':' }
        return body ?: at
    }

    private fun indent(line: String) = line.indexOfFirst { !it.isWhitespace() }.let { if (it < 0) line.length else it }

    private fun squeeze(text: String) = text.replace(SPACES, " ").trim()

    private companion object {
        const val CLOSERS = "})]"
        val SPACES = Regex("\\s+")
    }
}
