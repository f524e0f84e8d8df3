package com.altatix.sourceparser

/**
 * One kind of declaration line, read with a regular expression on the masked line: the
 * group `name` is the declared name, `kind` (when present) its kind, `owner` (Go's method
 * receiver) its owner. [kind] is the kind when the regex has no `kind` group; "function"
 * and "constructor" are callable. [inTypes] limits the pattern to type bodies (true) or to
 * the top level (false).
 */
internal class Pattern(regex: String, private val kind: String = "", private val inTypes: Boolean? = null) {
    private val regex = Regex(regex)
    private val kindGroup = "(?<kind>" in regex
    private val ownerGroup = "(?<owner>" in regex

    /** A declaration's name, kind and owner read from one line. */
    class Found(val name: String, val kind: String, val owner: String?)

    /** The declaration [line] starts, or null; [inType] tells whether it stands in a type body. */
    fun match(line: String, inType: Boolean): Found? {
        if (inTypes != null && inTypes != inType) return null
        val m = regex.find(line) ?: return null
        val groups = m.groups
        return Found(
            // An unnamed object is Kotlin's companion object.
            groups["name"]?.value ?: "Companion",
            if (kindGroup) groups["kind"]!!.value else kind,
            if (ownerGroup) groups["owner"]?.value else null,
        )
    }

    companion object {
        private const val ANNOTATIONS = """(?:@[\w.]+(?:\([^)]*\))?\s+)*"""
        private const val KOTLIN_MODIFIERS = """(?:(?:public|private|protected|internal|open|abstract|final|sealed|""" +
            """data|enum|annotation|inner|value|inline|override|suspend|operator|infix|tailrec|external|""" +
            """expect|actual|companion)\s+)*"""

        private const val JAVA_MODIFIERS = "public|private|protected|static|final|abstract|synchronized|native|default"

        val kotlin = listOf(
            Pattern("""^\s*$ANNOTATIONS$KOTLIN_MODIFIERS(?:fun\s+)?(?<kind>class|interface)\s+(?<name>\w+)"""),
            Pattern("""^\s*$ANNOTATIONS$KOTLIN_MODIFIERS(?<kind>object)\b(?:\s+(?<name>\w+))?"""),
            Pattern(
                """^\s*$ANNOTATIONS${KOTLIN_MODIFIERS}fun\s+(?:<[^>]*>\s*)?(?:[\w.<>?, *]+\.)?(?<name>\w+)\s*\(""",
                "function",
            ),
        )

        val java = listOf(
            Pattern(
                """^\s*$ANNOTATIONS(?:(?:public|private|protected|static|final|abstract|sealed|non-sealed|strictfp)\s+)*""" +
                    """(?<kind>class|interface|enum|record)\s+(?<name>\w+)""",
            ),
            Pattern(
                """^\s*$ANNOTATIONS(?:(?:$JAVA_MODIFIERS)\s+)*(?:<[^>]*>\s+)?""" +
                    """(?!(?:return|new|throw|else|case|yield|$JAVA_MODIFIERS)\b)[\w.$]+(?:<[^()]*>)?(?:\[])*\s+(?<name>\w+)\s*\(""",
                "function",
                inTypes = true,
            ),
            Pattern("""^\s*$ANNOTATIONS(?:public|private|protected)\s+(?<name>[A-Z]\w*)\s*\(""", "constructor", inTypes = true),
        )

        val script = listOf(
            Pattern("""^\s*(?:export\s+)?(?:default\s+)?(?:declare\s+)?(?:abstract\s+)?(?<kind>class|interface|enum)\s+(?<name>\w+)"""),
            Pattern("""^\s*(?:export\s+)?(?:default\s+)?(?:async\s+)?function\s*\*?\s*(?<name>\w+)""", "function"),
            Pattern(
                """^\s*(?:export\s+)?(?:const|let|var)\s+(?<name>\w+)\s*(?::[^=]+)?=\s*(?:async\s+)?""" +
                    """(?:function\b|\([^)]*\)\s*(?::[^=]+)?=>|\w+\s*=>|\(\s*$)""",
                "function",
                inTypes = false,
            ),
            Pattern(
                """^\s*(?:(?:public|private|protected|static|readonly|async|abstract|override|get|set)\s+)*""" +
                    """(?<name>\w+)\s*(?::[^=]+)?=\s*(?:async\s+)?(?:\([^)]*\)|\w+)\s*(?::[^=]+)?=>""",
                "function",
                inTypes = true,
            ),
            Pattern(
                """^\s*(?:(?:public|private|protected|static|readonly|async|abstract|override|get|set)\s+)*\*?""" +
                    """(?!(?:if|for|while|switch|catch|return|function|new)\b)(?<name>\w+)\s*(?:<[^>]*>)?\s*\(""",
                "function",
                inTypes = true,
            ),
        )

        val python = listOf(
            Pattern("""^\s*class\s+(?<name>\w+)""", "class"),
            Pattern("""^\s*(?:async\s+)?def\s+(?<name>\w+)""", "function"),
        )

        val go = listOf(
            Pattern("""^func\s+\(\s*(?:\w+\s+)?\*?\s*(?<owner>\w+)[^)]*\)\s*(?<name>\w+)""", "function"),
            Pattern("""^func\s+(?<name>\w+)""", "function"),
            Pattern("""^type\s+(?<name>\w+)\s+(?<kind>struct|interface)\b"""),
            Pattern("""^type\s+(?<name>\w+)\b""", "type"),
        )
    }
}
