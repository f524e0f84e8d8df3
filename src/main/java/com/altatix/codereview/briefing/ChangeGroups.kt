package com.altatix.codereview.briefing

import com.altatix.client.response.BriefingCall
import com.altatix.client.response.BriefingChange
import com.altatix.client.response.BriefingGroup
import com.altatix.client.response.BriefingGroupFile
import com.altatix.client.response.BriefingLines
import com.altatix.client.response.FileChange
import com.altatix.codemap.PathRules

/**
 * Groups a briefing's changed functions into areas: one group per module for code and tests, and kind groups
 * (docs, config, data, infrastructure, generated) for the rest. Each file and function lands in exactly one
 * group. Also picks the changes worth reading first, ranked by structural risk, and builds the headline.
 */
object ChangeGroups {

    const val FIRST = 5

    class Result(val groups: List<BriefingGroup>, val first: List<String>, val calls: List<BriefingCall>, val headline: String)

    /**
     * @param files every changed file.
     * @param cases every semantic change group (for order + summary) including function-less ones.
     * @param ordered change groups to take first, in this order; the remaining cases follow.
     * @param calls call graph: caller symbol id → callee symbol ids.
     * @param moduleOf maps a code or test path to its module root; each module becomes its own area group. Kinds
     *   (docs/config/infra/data/generated) stay their own groups regardless.
     */
    fun of(
        files: List<FileChange>,
        cases: List<ChangedCase>,
        ordered: List<ChangedCase>,
        calls: Map<String, Set<String>>,
        moduleOf: (String) -> String,
        root: String = "",
        kind: (String) -> FileKind = FileKind::of,
    ): Result {
        val fileByPath = files.associateBy { it.path }
        val groupOf = { path: String ->
            when (kind(path)) {
                FileKind.DOC -> "k:docs"
                FileKind.CONFIG -> "k:config"
                FileKind.INFRA -> "k:infra"
                FileKind.DATA -> "k:data"
                FileKind.GENERATED -> "k:generated"
                // code and tests join the module they belong to
                else -> "m:${moduleOf(path)}"
            }
        }
        val changesByGroup = LinkedHashMap<String, MutableList<BriefingChange>>()
        var idOf = HashMap<String, String>()

        // Each function is taken once, keyed by file, name and start line; the ordered cases come first.
        val seen = HashSet<String>()
        var seq = 0
        /**
         * Ordered cases run first, so a function listed in several cases is credited, via causeId,
         * to the earliest ordered one; later repeats are skipped by the seen key.
         */
        for (cc in ordered + cases.filter { it !in ordered }) {
            for (f in cc.functions) {
                // Functions in files outside the changed-file list are dropped, so every change
                // has a matching file entry in its group.
                if (!fileByPath.containsKey(f.file)) continue
                // The key uses the head start line, else the base start line, else the line, so an
                // added or removed function still gets a stable key.
                val key = "${f.file}#${f.name}#${f.head?.startLine ?: f.base?.startLine ?: f.line}"
                if (!seen.add(key)) continue
                val isTest = kind(f.file) == FileKind.TEST
                val concerns = concerns(f, kind(f.file))
                val change = BriefingChange(
                    id = "c${++seq}",
                    name = f.name,
                    what = what(f),
                    status = f.status,
                    kind = if (isTest) "test" else "code",
                    concerns = concerns,
                    file = f.file,
                    baseFile = f.baseFile,
                    baseLines = f.base?.let { BriefingLines(it.startLine, it.endLine) },
                    headLines = f.head?.let { BriefingLines(it.startLine, it.endLine) },
                    // signatures are kept only when the declaration changed
                    baseSignature = f.base?.signature?.takeIf { f.head != null && it != f.head.signature },
                    headSignature = f.head?.signature?.takeIf { f.base != null && it != f.base.signature },
                    said = f.said,
                    callers = f.callers,
                    causeId = cc.summary.id,            // the change case it belongs to
                    symbolId = f.symbolId,              // used to link calls between changes
                    rank = if (isTest) 0 else rank(f, concerns),
                )
                // If two functions share a symbol id, the later one wins, and call edges for that
                // symbol point to it.
                f.symbolId?.let { idOf[it] = change.id }
                changesByGroup.getOrPut(groupOf(f.file)) { mutableListOf() }.add(change)
            }
        }

        // One group per area that holds changes or files; file-only groups stay so every changed file is shown.
        val filesByGroup = files.groupBy { groupOf(it.path) }
        /**
         * Group order: groups holding changes, in first-change order; then module groups with
         * files only; then the rest of the kind groups in KINDS order. Distinct keeps each id at
         * its first position.
         */
        val allIds = (changesByGroup.keys + filesByGroup.keys.filter { it.startsWith("m:") } +
            KINDS.keys.filter(filesByGroup::containsKey)).distinct()
        val groups = allIds.map { id ->
            val gf = filesByGroup[id].orEmpty()
            val list = changesByGroup[id].orEmpty().sortedWith(CodeBeforeTests())
            val perFile = ChangesByFile(list).eachCount()
            // Function counts cover production code only, so a group with only test changes
            // reports zero new, changed and removed.
            val production = list.filter { it.kind == "code" }
            val module = id.removePrefix("m:")
            BriefingGroup(
                id = id,
                // a module is named by its own directory (or the repo root); kind groups keep their fixed names
                name = KINDS[id]?.first ?: name(module, root),
                type = if (id.startsWith("m:")) "area" else "kind",
                label = KINDS[id]?.second ?: areaLabel(gf.map { it.path }, kind),
                module = if (id.startsWith("m:")) module else null,
                added = gf.sumOf { it.added },
                removed = gf.sumOf { it.removed },
                newFunctions = production.count { it.status == "added" },
                changedFunctions = production.count { it.status == "changed" },
                removedFunctions = production.count { it.status == "removed" },
                changes = list,
                files = gf.map {
                    BriefingGroupFile(
                        path = it.path,
                        status = it.status,
                        added = it.added,
                        removed = it.removed,
                        kind = kind(it.path).name.lowercase(),
                        changedFunctionCount = perFile[it.path] ?: 0,
                    )
                },
                quiet = id in QUIET,
            )
        }

        val all = groups.flatMap { it.changes }
        // Worth reading first: at most FIRST changes ranked at least WORTH_READING_FIRST (tests rank 0).
        val first = all.filter { it.rank >= WORTH_READING_FIRST }
            .sortedWith(HighestRankFirst())
            .take(FIRST)
            .map { it.id }

        // Call edges between changes, without self-calls or duplicates.
        val links = calls.flatMap { (fromId, toIds) ->
            val from = idOf[fromId] ?: return@flatMap emptyList()
            // Callers or callees that are not changes map to nothing and are dropped.
            toIds.mapNotNull { idOf[it] }.filter { it != from }.map { BriefingCall(from, it) }
        }.distinct()

        return Result(groups, first, links, headline(files.size, groups))
    }

    /**
     * Each value is (group name, label); this order also places groups that have files but no
     * changes.
     */
    private val KINDS = linkedMapOf(
        "k:data" to ("Schema and data" to "Data"),
        "k:infra" to ("Infrastructure" to "Infrastructure"),
        "k:config" to ("Configuration and build" to "Configuration"),
        "k:docs" to ("Documentation" to "Documentation"),
        "k:generated" to ("Generated and lockfiles" to "Generated"),
    )

    /** Kind groups marked quiet in the briefing. */
    private val QUIET = setOf("k:config", "k:docs", "k:generated")

    /** Path segments too generic to name a group on their own — when a module's last segment is one of these and it
     *  has a parent, the group is named by its last TWO segments. */
    private val GENERIC = setOf("src", "app", "main", "lib", "core", "src-tauri", "server", "client", "web", "api")

    private val WEB = setOf("tsx", "jsx", "vue", "svelte", "css", "scss", "html")

    /** A group's reviewer-facing name: the module's own directory, or the repo root (else "Project root") for an
     *  empty module. */
    private fun name(module: String, root: String): String {
        if (module.isEmpty()) return root.ifEmpty { "Project root" }
        // a generic last segment (src, app, …) is disambiguated with its parent
        val leaf = module.substringAfterLast('/')
        val generic = leaf.lowercase() in GENERIC
        // Examples: "web/src" stays "web/src", "services/billing" becomes "billing", and a bare
        // "src" with no parent stays "src".
        return if (generic && '/' in module) module.split('/').takeLast(2).joinToString("/") else leaf
    }

    /** Human label for an area group: "Frontend" when web files and UI layers make up at least half its code, else
     *  the name of its most common layer; "Tests" or "Code" when it has no code files. */
    private fun areaLabel(paths: List<String>, kind: (String) -> FileKind): String {
        // OTHER files count as code and test files do not; a group with no files gets "Code".
        val code = paths.filter { kind(it) == FileKind.CODE || kind(it) == FileKind.OTHER }
        if (code.isEmpty()) return if (paths.any { kind(it) == FileKind.TEST }) "Tests" else "Code"
        val layers = code.map { PathRules.layerOf(it, "code") }
        val web = code.indices.count {
            code[it].substringAfterLast('.', "").lowercase() in WEB || layers[it] == "ui"
        }
        // Exactly half is enough: 2 web or UI files out of 4 give "Frontend".
        if (web * 2 >= code.size) return "Frontend"
        // On a tie the first layer in iteration order wins. "core" is used when no layer was
        // counted, and "Core" when the layer is not recognised.
        return PathRules.layer(LayerGrouping(layers).eachCount().maxByOrNull { it.value }?.key ?: "core")?.name ?: "Core"
    }

    // ---- concerns & rank ---------------------------------------------------------------------------

    private val SENSITIVE = Regex(
        "(?i)(auth|login|session|token|password|secret|crypto|permission|acl|security|payment|billing)",
    )

    private fun concerns(f: ChangedFunction, kind: FileKind): List<String> = buildList {
        // This is a case-insensitive substring match, so names like "author" or "tokenizer" also
        // count as security.
        if (SENSITIVE.containsMatchIn(f.file) || SENSITIVE.containsMatchIn(f.name)) add("security")
        if (f.findings.any { it in LOGIC }) add("logic")
        if ("contract" in f.findings) add("contract")
        if ("failure" in f.findings) add("errors")
        if (kind == FileKind.DATA || PathRules.layerOf(f.file, "code") == "data") add("data")
    }

    private val LOGIC = setOf("condition", "guard", "exit", "order")

    /** Structural-risk rank of a changed function: contract and security weigh most, then logic and errors, then
     *  reach (capped) and whether it changed rather than was added. */
    fun rank(f: ChangedFunction, concerns: List<String>): Int =
        (if ("contract" in concerns) 3 else 0) +
            (if ("security" in concerns) 3 else 0) +
            (if ("logic" in concerns) 2 else 0) +
            (if ("errors" in concerns) 2 else 0) +
            (f.callers ?: 0).coerceAtMost(5) +                        // reach, but only mildly
            (if (f.status == "changed") 1 else 0)

    private const val WORTH_READING_FIRST = 3

    /** Short description of a change: its status for additions and removals, otherwise up to two distinct things
     *  said about it. */
    private fun what(f: ChangedFunction): String {
        if (f.status == "added") return "New function"
        if (f.status == "removed") return "Removed"
        // Statuses other than added or removed show up to two distinct remarks, such as "a · b",
        // or "Changed" when there are none.
        return f.said.distinct().take(2).joinToString(" · ").ifEmpty { "Changed" }
    }

    // ---- headline: counts and named areas only ----------------------------------------------------

    private fun headline(files: Int, groups: List<BriefingGroup>): String {
        val modules = groups.filter { it.type == "area" }
        val added = groups.sumOf { it.newFunctions }
        val changed = groups.sumOf { it.changedFunctions }
        val removed = groups.sumOf { it.removedFunctions }
        val fns = listOfNotNull(
            "adds ${count(added, "function")}".takeIf { added > 0 },
            "changes $changed${if (added == 0) " function${if (changed == 1) "" else "s"}" else ""}".takeIf { changed > 0 },
            "removes $removed${if (added + changed == 0) " function${if (removed == 1) "" else "s"}" else ""}".takeIf { removed > 0 },
        )
        // This is also the headline when only test functions changed, since tests are left out of
        // the counts.
        if (fns.isEmpty()) return "Changes ${files} file${if (files != 1) "s" else ""}; no function changes what it does."
        val fnPart = when (fns.size) { 1 -> fns[0]; 2 -> "${fns[0]} and ${fns[1]}"; else -> "${fns[0]}, ${fns[1]} and ${fns[2]}" }
        // Only area groups are ranked and counted as areas; kind groups never appear in the
        // headline.
        val top = modules.sortedWith(LargestGroupFirst()).take(2).joinToString(", ") { "${it.name} (+${it.added} −${it.removed})" }
        return "${fnPart.replaceFirstChar { it.uppercase() }} across ${count(modules.size, "area")}." +
            if (modules.size > 1) " Largest: $top." else ""
    }

    private fun count(n: Int, noun: String): String = "$n $noun${if (n != 1) "s" else ""}"
}
