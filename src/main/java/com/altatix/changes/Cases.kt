package com.altatix.changes

import com.altatix.client.response.ChangeSide
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.FileChange
import com.altatix.client.response.ReviewCaseSummary
import com.altatix.client.response.ReviewFinding
import com.altatix.client.response.ReviewReason

/** A declaration on one side of a file: its name, owner, kind, 1-based span and signature; [id] when indexed. */
internal class Decl(
    val name: String,
    val owner: String,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val id: String? = null,
)

/** One changed file as the cases read it: both sides' lines and declarations. */
internal class FileSides(
    val change: FileChange,
    val base: List<String>,
    val head: List<String>,
    val baseDecls: List<Decl>,
    val headDecls: List<Decl>,
)

/** A case of the change: its summary and changed functions, and the files they are read from. */
internal class FoundCase(
    val summary: ReviewCaseSummary,
    val functions: List<CaseFunction>,
    val files: Map<String, FileSides>,
) {
    /** The case's code: each function's lines, base and head interleaved, and the spans it shows. */
    fun text(): CaseText {
        val text = buildString {
            appendLine(summary.title)
            for (fn in functions) {
                val sides = files.getValue(fn.file)
                val what = listOfNotNull(
                    fn.base?.let { "base ${fn.baseFile ?: fn.file}:${it.startLine}-${it.endLine}" },
                    fn.head?.let { "head ${fn.file}:${it.startLine}-${it.endLine}" },
                )
                appendLine()
                appendLine("${Cases.label(fn)} (${what.joinToString(" → ")})")
                fn.findings.forEach { appendLine("! ${it.title}") }
                val base = fn.base?.let { span(sides.base, it) }.orEmpty()
                val head = fn.head?.let { span(sides.head, it) }.orEmpty()
                Cases.lines(base, fn.base?.startLine ?: 1, head, fn.head?.startLine ?: 1).forEach(::appendLine)
            }
        }
        val locations = functions.flatMap { fn ->
            listOfNotNull(
                fn.base?.let { CodeLocation(fn.baseFile ?: fn.file, it.startLine, it.endLine, "base") },
                fn.head?.let { CodeLocation(fn.file, it.startLine, it.endLine, "head") },
            )
        }
        return CaseText(text.trimEnd(), locations)
    }

    private fun span(lines: List<String>, side: ChangeSide) =
        lines.subList(side.startLine - 1, minOf(side.endLine, lines.size))
}

/**
 * Groups a change into cases by the declarations its edits touch: each edited line belongs to
 * the innermost declaration around it, a declaration is matched across the two sides by owner,
 * name and kind, and the touched declarations under one top-level declaration make a case.
 */
internal object Cases {
    private class Touched(
        val file: FileSides,
        val base: Decl?,
        val head: Decl?,
        val quiet: Boolean,
        val findings: List<ReviewFinding>,
    ) {
        /**
         * Every key came from a declaration on one side or the other, so at least one side is set.
         */
        val decl get() = head ?: base!!

        /** The top-level declaration it stands in. */
        val top: Decl get() = (if (head != null) file.headDecls else file.baseDecls)
            .filter { it.startLine <= decl.startLine && it.endLine >= decl.endLine }
            .maxBy { it.endLine - it.startLine }
    }

    // What a changed line of a function's body says about the change: code, sign, title.
    private val SIGNALS = listOf(
        Triple("condition", Regex("""\b(if|else|when|switch|case|while|for|match|elif)\b|&&|\|\|"""),
            "A condition changed"),
        Triple("guard", Regex("""\b(require|requireNotNull|check|checkNotNull|assert|guard)\b|\?:|\?\?"""),
            "A guard changed"),
        Triple("exit", Regex("""\b(return|break|continue|yield)\b"""), "An exit changed"),
        Triple("failure", Regex("""\b(throw|throws|catch|try|finally|raise|except|panic)\b"""),
            "Its error handling changed"),
    )

    /** The cases of [files], in file order; [callers] counts an indexed symbol's callers. */
    fun of(files: List<FileSides>, callers: (String) -> Int?): List<FoundCase> = files.flatMap { file ->
        val touched = touched(file)
        // A file with no declarations on either side makes no case. One with declarations but no
        // touched ones makes a single outside case.
        when {
            touched.isNotEmpty() ->
                touched.groupBy { it.top.name }.map { (top, group) -> case("${file.change.path}#$top", group, callers) }
            file.baseDecls.isEmpty() && file.headDecls.isEmpty() -> emptyList()
            else -> listOf(outside(file))
        }
    }

    /** A function's name with its owner, and what happened to it. */
    fun label(fn: CaseFunction): String =
        listOf(fn.owner, fn.name).filter { it.isNotEmpty() }.joinToString(".") + " " + status(fn)

    /** Lines [base] (from [baseFrom]) against [head] (from [headFrom]): `-`, `+` and unchanged lines, numbered. */
    fun lines(base: List<String>, baseFrom: Int, head: List<String>, headFrom: Int): List<String> = buildList {
        var b = 0
        var h = 0
        // Between edits both sides hold the same lines, so b and h advance together and unchanged
        // lines are numbered from the head.
        fun same(until: Int) {
            while (b < until) {
                add("  h${headFrom + h} ${head[h]}")
                b++
                h++
            }
        }
        // For example, base [a, b, c] against head [a, x, c] with both starting at 1 gives "  h1
        // a", "- b2 b", "+ h2 x", "  h3 c".
        for (e in ChangeRange.edits(base.joinToString("\n"), head.joinToString("\n"))) {
            same(e.beginA)
            for (i in e.beginA until e.endA) add("- b${baseFrom + i} ${base[i]}")
            for (i in e.beginB until e.endB) add("+ h${headFrom + i} ${head[i]}")
            b = e.endA
            h = e.endB
        }
        // Unchanged lines after the last edit.
        same(base.size)
    }

    private fun status(fn: CaseFunction) =
        when {
            fn.base == null -> "added"
            fn.head == null -> "removed"
            else -> "changed"
        }

    // The declarations the file's edits touch, matched across both sides.
    private fun touched(file: FileSides): List<Touched> {
        val base = keyed(file.baseDecls)
        val head = keyed(file.headDecls)
        val baseKeys = base.entries.associate { it.value to it.key }
        val headKeys = head.entries.associate { it.value to it.key }
        val keys = LinkedHashSet<String>()
        for (e in ChangeRange.edits(file.base.joinToString("\n"), file.head.joinToString("\n"))) {
            // The edits are 0-based and end-exclusive, so +1 gives 1-based lines. A pure deletion
            // has an empty head range and marks only the base. Lines outside any declaration add
            // no key. The set keeps the first touch and drops repeats.
            for (line in e.beginB + 1..e.endB) innermost(file.headDecls, line)?.let { keys += headKeys.getValue(it) }
            for (line in e.beginA + 1..e.endA) innermost(file.baseDecls, line)?.let { keys += baseKeys.getValue(it) }
        }
        return keys.map { key ->
            val b = base[key]
            val h = head[key]
            // A declaration on one side only was added or removed. It is never quiet and gets no
            // findings.
            if (b == null || h == null) return@map Touched(file, b, h, false, emptyList())
            val was = own(b, file.baseDecls, file.base)
            val now = own(h, file.headDecls, file.head)
            // Quiet means the declaration's own lines differ only in whitespace.
            val quiet = squeezed(was) == squeezed(now)
            Touched(file, b, h, quiet, if (quiet) emptyList() else findings(b, h, was, now))
        }
    }

    // A file whose edits touch no declaration: imports, comments or blank lines.
    private fun outside(file: FileSides): FoundCase {
        val path = file.change.path
        val reason = ReviewReason("no declaration changed", "imports, comments or layout")
        val title = "Edits outside declarations in ${path.substringAfterLast('/')}"
        val summary = ReviewCaseSummary(id(path), "quiet", title, listOf(path), listOf(reason))
        return FoundCase(summary, emptyList(), mapOf(path to file))
    }

    private fun case(key: String, group: List<Touched>, callers: (String) -> Int?): FoundCase {
        val file = group.first().file
        val moving = group.filter { !it.quiet }
        val kind = when {
            moving.isEmpty() -> "quiet"
            moving.all { it.base == null } -> "added"
            moving.all { it.head == null } -> "removed"
            else -> "behavior"
        }
        // When every declaration is quiet, all of them are still listed so the case shows its
        // code.
        val functions = moving.ifEmpty { group }.map { t ->
            val d = t.decl
            CaseFunction(
                owner = d.owner,
                name = d.name,
                file = file.change.path,
                base = t.base?.let { ChangeSide(it.startLine, it.endLine, it.signature) },
                head = t.head?.let { ChangeSide(it.startLine, it.endLine, it.signature) },
                symbolId = t.head?.id,
                callers = t.head?.id?.let(callers),
                findings = t.findings,
                baseFile = t.base?.let { file.change.oldPath ?: file.change.path },
            )
        }
        val top = group.first().top.name
        val names = functions.map { it.name }.distinct()
        val title = when {
            kind == "quiet" -> "Layout of $top"
            functions.size == 1 -> label(functions.single())
            else -> "$top: " + names.take(3).joinToString() + if (names.size > 3) " and ${names.size - 3} more" else ""
        }
        val reasons = if (kind == "quiet") {
            listOf(ReviewReason("only layout changed", names.joinToString()))
        } else {
            functions.map { ReviewReason(label(it), it.findings.joinToString("; ") { f -> f.title }) }
        }
        return FoundCase(ReviewCaseSummary(id(key), kind, title, listOf(file.change.path), reasons), functions,
            mapOf(file.change.path to file))
    }

    // What changed inside a function that both sides have, read off its changed lines.
    private fun findings(b: Decl, h: Decl, was: List<String>, now: List<String>): List<ReviewFinding> {
        // The first own line is left out here; the signature is compared on its own below.
        val removed = minus(was.drop(1), now.drop(1))
        val added = minus(now.drop(1), was.drop(1))
        val changed = removed + added
        return buildList {
            if (b.signature != h.signature) add(ReviewFinding("contract", "Its signature changed"))
            // The same lines in another order, with blanks and indentation ignored.
            if (changed.isEmpty() && squeezed(was.drop(1)) != squeezed(now.drop(1))) add(ReviewFinding("order", "Its steps were reordered"))
            for ((code, signal, title) in SIGNALS) {
                // Each signal is reported at most once, however many changed lines match it.
                if (changed.any(signal::containsMatchIn)) add(ReviewFinding(code, title))
            }
        }
    }

    // The trimmed, non-blank lines of [a] left after taking out those of [b], counting repeats.
    private fun minus(a: List<String>, b: List<String>): List<String> {
        val left = b.map(String::trim).groupingBy { it }.eachCount().toMutableMap()
        // Each line of a cancels one copy in b. Once those copies are used up, the rest are kept.
        // For example, a = [x, x, y] and b = [x] leave [x, y]. Blank lines are filtered before
        // they reach the map.
        return a.map(String::trim).filter { it.isNotEmpty() && (left.merge(it, -1, Int::plus) ?: 0) < 0 }
    }

    private fun squeezed(lines: List<String>) = lines.joinToString("").filterNot(Char::isWhitespace)

    // A declaration's own lines: its span without the declarations nested in it.
    private fun own(d: Decl, all: List<Decl>, lines: List<String>): List<String> {
        // Nested declarations are left out, so an edit inside an inner function does not also mark
        // the one around it.
        val inner = all.filter { it !== d && it.startLine >= d.startLine && it.endLine <= d.endLine }
        // The span is clamped to the lines the file has.
        return (d.startLine..minOf(d.endLine, lines.size))
            .filter { line -> inner.none { line in it.startLine..it.endLine } }
            .map { lines[it - 1] }
    }

    /**
     * When declarations nest, the smallest span around the line wins.
     */
    private fun innermost(decls: List<Decl>, line: Int): Decl? =
        decls.filter { line in it.startLine..it.endLine }.minByOrNull { it.endLine - it.startLine }

    // Declarations by owner, name, kind and rank among their namesakes, so both sides match up.
    private fun keyed(decls: List<Decl>): Map<String, Decl> {
        // Namesakes such as overloads get ranks 1, 2 and so on in file order. The n-th one on the
        // base is matched with the n-th one on the head.
        val seen = HashMap<String, Int>()
        return decls.associateBy { d ->
            val key = "${d.owner}\u0000${d.name}\u0000${d.kind}"
            "$key\u0000${seen.merge(key, 1, Int::plus)}"
        }
    }

    /**
     * String.hashCode is fixed for a given string, so the same key gives the same id every time.
     */
    private fun id(key: String) = "c" + Integer.toHexString(key.hashCode())
}
