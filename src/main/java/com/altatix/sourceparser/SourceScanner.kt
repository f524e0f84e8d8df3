package com.altatix.sourceparser

/**
 * A declaration the scanner found: [owner] is the enclosing type's name (dotted when nested,
 * empty at the top level); lines are 1-based and inclusive; [signature] is its header on one
 * line.
 */
data class Declaration(
    val name: String,
    val owner: String,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
    val signature: String,
)

/**
 * Reads a file's declarations with its language's patterns: types and their members, and
 * top-level functions. Declarations inside function bodies are not listed.
 */
object SourceScanner {

    /** The declarations in [text], in the order they stand. */
    fun declarations(language: Language, text: String): List<Declaration> = declarations(SourceText(language, text))

    /** The declarations in [source], in the order they stand. */
    fun declarations(source: SourceText): List<Declaration> {
        val found = mutableListOf<Declaration>()
        fun scan(from: Int, to: Int, owner: String) {
            var i = from
            while (i < to) {
                val end = source.end(i).coerceIn(i, to - 1)
                val match = source.language.patterns.firstNotNullOfOrNull { it.match(source.code[i], owner.isNotEmpty()) }
                if (match != null) {
                    val callable = match.kind == "function" || match.kind == "constructor"
                    val own = match.owner ?: owner
                    val kind = if (match.kind == "function" && own.isNotEmpty()) "method" else match.kind
                    found += Declaration(match.name, own, kind, i + 1, end + 1, callable, source.signature(i, end))
                    if (!callable) scan(source.body(i, end), end + 1, if (owner.isEmpty()) match.name else "$owner.${match.name}")
                }
                i = end + 1
            }
        }
        scan(0, source.code.size, "")
        return found
    }
}
