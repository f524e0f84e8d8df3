package com.altatix.codereview.context

import com.altatix.codereview.diff.FileDiff

/** Lists the changed declarations the indexer found; skipped when it found none. */
class DeclarationsProvider(private val limit: Int = 40) : ContextProvider {
  override val id = "declarations"

  override fun provide(files: List<FileDiff>, symbols: List<ChangedSymbol>): ContextSection? {
    if (symbols.isEmpty()) return null
    val text = symbols.take(limit).joinToString("\n") { describe(it) } +
      if (symbols.size > limit) "\n- … and ${symbols.size - limit} more" else ""
    return ContextSection("Changed declarations", text)
  }

  private fun describe(s: ChangedSymbol) =
    "- ${s.file} h${s.startLine}-${s.endLine}: ${s.kind} ${s.label}" +
      // Quote the signature when there is one; overlong lines are replaced by a pointer to where they stand.
      (if (s.signature.isNotBlank()) " — `${SourceLine.quote(s.signature.trim(), "${s.file}:${s.startLine}")}`" else "") +
      // Mark declarations the indexer has no record of.
      (if (s.indexId == null) " (new or not indexed)" else "")
}
