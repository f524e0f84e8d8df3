package com.altatix.sourceparser

/** A string delimiter: [mark] opens and closes it. */
internal class Quote(val mark: String, val escapes: Boolean = true, val multiline: Boolean = false)

/**
 * What a language's text looks like to the scanner: its comments and strings, whether blocks
 * are indented (Python) or braced, and the characters that end a declaration's header.
 */
internal class Syntax(
    val lineComment: String,
    val blockComments: Boolean,
    val quotes: List<Quote>,
    val indented: Boolean = false,
    val headerEnds: String = "{;",
) {
    /**
     * The text with comments and the insides of strings blanked out, so that braces, names and
     * keywords in them are not read as code. Line breaks and columns are kept.
     */
    fun mask(text: String): String {
        val out = StringBuilder(text.length)
        fun blank(from: Int, to: Int) {
            // Line breaks are kept, so line numbers and columns in the mask match the text.
            for (k in from until to) out.append(if (text[k] == '\n' || text[k] == '\r') text[k] else ' ')
        }
        var i = 0
        while (i < text.length) {
            if (text.startsWith(lineComment, i)) {
                // This stops before the newline, which the next pass copies as code.
                val end = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                blank(i, end)
                i = end
                continue
            }
            if (blockComments && text.startsWith("/*", i)) {
                // An unclosed block comment blanks everything to the end.
                val end = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                blank(i, end)
                i = end
                continue
            }
            // The first mark in list order wins, so `"""` must come before `"`. Otherwise it would
            // read as an empty string followed by an opening quote.
            val quote = quotes.firstOrNull { text.startsWith(it.mark, i) }
            if (quote == null) {
                out.append(text[i++])
                continue
            }
            out.append(quote.mark)
            i += quote.mark.length
            while (i < text.length) {
                if (text.startsWith(quote.mark, i)) {
                    out.append(quote.mark)
                    i += quote.mark.length
                    break
                }
                // An unclosed one-line string ends at the line break, and the outer loop copies
                // the break as code.
                if (text[i] == '\n' && !quote.multiline) break
                // An escape takes the next character as well, so `\"` does not close the string.
                // minOf guards a backslash at the very end.
                val step = if (quote.escapes && text[i] == '\\') 2 else 1
                blank(i, minOf(i + step, text.length))
                i += step
            }
        }
        return out.toString()
    }

    companion object {
        private val plain = listOf(Quote("\""), Quote("'"))
        val kotlin = Syntax("//", true, listOf(Quote("\"\"\"", escapes = false, multiline = true)) + plain, headerEnds = "{=")
        val java = Syntax("//", true, listOf(Quote("\"\"\"", multiline = true)) + plain)
        val script = Syntax("//", true, listOf(Quote("`", multiline = true)) + plain)
        val go = Syntax("//", true, listOf(Quote("`", escapes = false, multiline = true)) + plain, headerEnds = "{")
        val python = Syntax(
            "#",
            false,
            listOf(Quote("\"\"\"", multiline = true), Quote("'''", multiline = true)) + plain,
            indented = true,
            headerEnds = ":",
        )
    }
}
