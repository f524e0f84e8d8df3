package com.altatix.diagram.infra

/**
 * Reads the top-level blocks of a `.tf` file. Braces are matched in the text with its comments
 * (`#`, `//`, `/* */`) and string literals (quoted strings and heredocs) blanked out; the
 * interpolations inside strings (`${…}`, `%{…}`) stay, since they hold references.
 */
object TerraformReader {
    private const val NAME = """[A-Za-z_][\w-]*"""

    /** A block header: its kind, then its labels, quoted or bare. */
    private val HEADER = Regex("""^\s*($NAME)((?:\s*"[^"]*"|\s+$NAME)*)\s*$""")
    private val LABEL = Regex(""""([^"]*)"|($NAME)""")
    private val HEREDOC = Regex("""<<-?([A-Za-z_]\w*)[ \t]*\r?\n""")

    /** References to resources, data sources, modules, variables and locals. */
    private val REFERENCE = Regex(
        """(?<![\w.])(data\.$NAME\.$NAME|module\.$NAME|var\.$NAME|local\.$NAME|[a-z][a-z0-9]*_\w+\.[A-Za-z_][\w-]*)""",
    )
    /** A top-level key of a body: an attribute (`key =`) or a nested block (`key {`, `dynamic "x" {`). */
    private val KEY = Regex("""^\s*($NAME)\s*[={]""")
    private val SOURCE = Regex("""(?m)^\s*source\s*=\s*"([^"]*)"""")

    /** The blocks of the file at [path] holding [text]; throws when a block is not closed. */
    fun read(path: String, text: String): List<TerraformBlock> {
        val code = clean(text)
        val blocks = mutableListOf<TerraformBlock>()
        var depth = 0
        var open = -1
        for ((i, c) in code.withIndex()) {
            if (c == '{') {
                if (depth == 0) open = i
                depth++
            } else if (c == '}' && depth > 0) {
                depth--
                if (depth == 0) block(path, text, code, open, i)?.let(blocks::add)
            }
        }
        require(depth == 0) { "$path: a block opened on line ${line(text, open)} is not closed" }
        return blocks
    }

    /** The block whose braces are at [open] and [close], or null when its header is not a block's. */
    private fun block(path: String, text: String, code: String, open: Int, close: Int): TerraformBlock? {
        val start = text.lastIndexOf('\n', open - 1) + 1
        val header = HEADER.find(text.substring(start, open)) ?: return null
        val kind = header.groupValues[1]
        val labels = LABEL.findAll(header.groupValues[2]).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
        val (type, name) = when {
            labels.size >= 2 -> labels[0] to labels[1]
            kind == "provider" -> labels.firstOrNull().orEmpty() to ""
            else -> "" to labels.firstOrNull().orEmpty()
        }
        val body = code.substring(open + 1, close)
        return TerraformBlock(
            kind = kind,
            type = type,
            name = name,
            file = path,
            line = line(text, start),
            endLine = line(text, close),
            references = references(body),
            source = if (kind == "module") SOURCE.find(text.substring(open + 1, close))?.groupValues?.get(1) else null,
        )
    }

    /** Each reference in [body] with the top-level key it is written under. */
    private fun references(body: String): List<TerraformBlock.Reference> {
        val found = mutableListOf<TerraformBlock.Reference>()
        var depth = 0
        var key = ""
        for (line in body.lines()) {
            if (depth == 0) KEY.find(line)?.let { key = it.groupValues[1] }
            REFERENCE.findAll(line).forEach { found += TerraformBlock.Reference(it.value, key) }
            depth = (depth + line.count { it == '{' || it == '[' || it == '(' } - line.count { it == '}' || it == ']' || it == ')' })
                .coerceAtLeast(0)
        }
        return found.distinct()
    }

    /** The 1-based line of [offset] in [text]. */
    private fun line(text: String, offset: Int): Int = 1 + (0 until offset.coerceIn(0, text.length)).count { text[it] == '\n' }

    private enum class Mode { CODE, STRING, HEREDOC, LINE_COMMENT, BLOCK_COMMENT }

    /** An interpolation being read: the string it returns to, and its own open braces. */
    private class Frame(val mode: Mode, val tag: String?, var braces: Int = 0)

    /** [text] with comments and literal string text turned to spaces, line breaks and interpolations kept. */
    private fun clean(text: String): String {
        val out = StringBuilder(text.length)
        val frames = ArrayDeque<Frame>()
        var mode = Mode.CODE
        var tag: String? = null
        fun blank(c: Char) = out.append(if (c == '\n') '\n' else ' ')
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val next = text.getOrNull(i + 1)
            when (mode) {
                Mode.CODE -> when {
                    c == '#' || (c == '/' && next == '/') -> { mode = Mode.LINE_COMMENT; blank(c) }
                    c == '/' && next == '*' -> { mode = Mode.BLOCK_COMMENT; blank(c) }
                    c == '"' -> { mode = Mode.STRING; blank(c) }
                    c == '<' && next == '<' && HEREDOC.matchesAt(text, i) -> {
                        val opener = HEREDOC.matchAt(text, i)!!
                        tag = opener.groupValues[1]
                        mode = Mode.HEREDOC
                        opener.value.forEach(::blank)
                        i += opener.value.length - 1
                    }
                    frames.isNotEmpty() && c == '{' -> { frames.last().braces++; out.append(c) }
                    frames.isNotEmpty() && c == '}' && frames.last().braces == 0 -> {
                        val frame = frames.removeLast()
                        mode = frame.mode
                        tag = frame.tag
                        blank(c)
                    }
                    frames.isNotEmpty() && c == '}' -> { frames.last().braces--; out.append(c) }
                    else -> out.append(c)
                }
                Mode.LINE_COMMENT -> if (c == '\n') { mode = Mode.CODE; out.append(c) } else blank(c)
                Mode.BLOCK_COMMENT -> if (c == '*' && next == '/') { mode = Mode.CODE; blank(c); blank(next); i++ } else blank(c)
                Mode.STRING, Mode.HEREDOC -> {
                    val closing = if (mode == Mode.HEREDOC && (i == 0 || text[i - 1] == '\n')) {
                        text.indexOf('\n', i).let { if (it < 0) text.length else it }.takeIf { text.substring(i, it).trim() == tag }
                    } else null
                    when {
                        closing != null -> {
                            text.substring(i, closing).forEach(::blank)
                            mode = Mode.CODE
                            i = closing - 1
                        }
                        mode == Mode.STRING && c == '\\' -> { blank(c); next?.let(::blank); i++ }
                        mode == Mode.STRING && c == '"' -> { mode = Mode.CODE; blank(c) }
                        (c == '$' || c == '%') && next == c && text.getOrNull(i + 2) == '{' -> { repeat(3) { blank(' ') }; i += 2 }
                        (c == '$' || c == '%') && next == '{' -> {
                            frames.addLast(Frame(mode, tag))
                            mode = Mode.CODE
                            blank(c)
                            blank(next)
                            i++
                        }
                        else -> blank(c)
                    }
                }
            }
            i++
        }
        return out.toString()
    }
}
