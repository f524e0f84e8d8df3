/*
 * Builds a review context section that lists, for each changed function known to the code index,
 * its call sites, one call chain and its callees. provide keeps only callable symbols with an
 * index id and caps them at functions, then asks the index for each one's references. A failed
 * lookup becomes a line pointing to the code tools, so one bad entry does not drop the whole
 * section. Returns null when no function qualifies.
 */
package com.altatix.codereview.context

import com.altatix.codereview.diff.FileDiff
import com.altatix.workspace.CodeIndex

/**
 * What calls each changed function, and what it calls, as recorded in the code index.
 */
class CallersProvider(
    private val workspace: CodeIndex,
    private val functions: Int = 12,
    private val sites: Int = 6,
    private val callees: Int = 8,
) : ContextProvider {
    override val id = "callers"

    override fun provide(files: List<FileDiff>, symbols: List<ChangedSymbol>): ContextSection? {
        // Without an index id there is nothing to ask the index about, so such symbols are left
        // out entirely.
        val callable = symbols.filter { it.callable && it.indexId != null }
        val changed = callable.take(functions)
        if (changed.isEmpty()) return null
        val body = buildString {
            // Name the changed functions left out and point to the code tools for them.
            if (callable.size > changed.size) {
                // With 15 callable symbols and functions = 12, this reads "12 of 15 changed
                // functions below", and the drop lists the other 3 labels.
                append("${changed.size} of ${callable.size} changed functions below; ")
                append("not shown: ${callable.drop(functions).joinToString { it.label }}. ")
                append("Find their callers with the code tools.")
                appendLine()
            }
            // Lookup failures are swallowed, except an InterruptedException or an interrupted
            // thread, which is rethrown so cancellation still stops the work.
            changed.forEach { chg ->
                val refs = runCatching { workspace.references(chg.indexId!!) }
                    .onFailure { if (it is InterruptedException || Thread.currentThread().isInterrupted) throw it }
                    .getOrNull() ?: run {
                        appendLine("${chg.label} (${chg.file}): the index could not list its callers; find them with the code tools.")
                        // Skips to the next function, leaving only the note for this one.
                        return@forEach
                    }
                appendLine("${chg.label} (${chg.file}):")
                refs.summary.forEach { line -> appendLine("  $line") }
                if (refs.sites.isEmpty()) {
                    appendLine("  No callers in the index: new, unused, or called by reflection or from outside.")
                }
                refs.sites.take(sites).forEach { s ->
                    val how = listOfNotNull(
                        s.result.takeIf { it.isNotBlank() }?.let { "result $it" },
                        "in a loop".takeIf { s.inLoop },
                        "on some paths only".takeIf { s.conditional },
                        "possible call".takeIf { s.confidence != "exact" && s.confidence.isNotBlank() },
                    ).joinToString(", ")
                    // Qualifiers are added in parentheses only when at least one of them applies.
                    appendLine("  - ${s.caller} at ${s.file}:${s.line}: `${SourceLine.quote(s.code.trim(), "${s.file}:${s.line}")}`${if (how.isNotEmpty()) " ($how)" else ""}")
                }
                // The index's own overflow count plus sites cut by the cap: 9 sites, a cap of 6
                // and moreSites 2 give 5.
                val more = refs.moreSites + (refs.sites.size - sites).coerceAtLeast(0)
                if (more > 0) appendLine("  - … and $more more call sites")
                // First call chain from the index, when it has more than one step.
                refs.chains.firstOrNull()?.let { chain ->
                    if (chain.size > 1) appendLine(
                        "  Reached from: ${chain.joinToString(" → ") { it.label }}"
                    )
                }
                if (refs.callees.isNotEmpty()) {
                    // This is negative when there are fewer callees than the cap, so no "more"
                    // suffix is added.
                    val rest = refs.callees.size - callees
                    appendLine(
                        "  Calls: ${refs.callees.take(callees).joinToString { it.label }}" +
                            if (rest > 0) " and $rest more" else ""
                    )
                }
            }
        }
        if (body.isBlank()) return null
        return ContextSection(
            "Callers and callees of the changed functions (static call graph of the files on disk)",
            body,
        )
    }
}
