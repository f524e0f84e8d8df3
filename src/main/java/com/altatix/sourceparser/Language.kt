package com.altatix.sourceparser

/** The programming languages the code index reads, each known by its file extensions. */
enum class Language(
    /** The id the index reports for the language, e.g. `kotlin`. */
    val id: String,
    private val extensions: Set<String>,
    internal val syntax: Syntax,
    internal val patterns: List<Pattern>,
) {
    KOTLIN("kotlin", setOf("kt", "kts"), Syntax.kotlin, Pattern.kotlin),
    JAVA("java", setOf("java"), Syntax.java, Pattern.java),
    TYPESCRIPT("typescript", setOf("ts", "tsx", "mts", "cts"), Syntax.script, Pattern.script),
    JAVASCRIPT("javascript", setOf("js", "jsx", "mjs", "cjs"), Syntax.script, Pattern.script),
    PYTHON("python", setOf("py"), Syntax.python, Pattern.python),
    GO("go", setOf("go"), Syntax.go, Pattern.go),
    ;

    companion object {
        /** The language of [path] by its extension; null when the index does not read it. */
        fun forPath(path: String): Language? {
            val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            return entries.firstOrNull { ext in it.extensions }
        }

        /** The language with the id [key], else the language of the path [key]; null when none. */
        fun of(key: String): Language? = entries.firstOrNull { it.id == key } ?: forPath(key)

        /** Whether the path's extension belongs to a language the index reads. */
        fun isCode(path: String): Boolean = forPath(path) != null
    }
}
