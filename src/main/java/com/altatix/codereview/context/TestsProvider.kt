package com.altatix.codereview.context

import com.altatix.codereview.diff.FileDiff
import com.altatix.staticanalysis.TestFiles
import com.altatix.workspace.TestFinder

/** Searches the open folder for tests of the changed callables and reports what they hold. */
class TestsProvider(private val finder: TestFinder, private val sources: Int = 10) : ContextProvider {
  override val id = "tests"

  override fun provide(files: List<FileDiff>, symbols: List<ChangedSymbol>): ContextSection? {
    val changed = files.filterNot { TestFiles.isTest(it.path) }.take(sources)
    // Returns no section when every file is a test, so a test-only range lists no changed tests
    // either.
    if (changed.isEmpty()) return null

    // Names to search for per changed file: the file's stem and its changed callables,
    // at least four characters long, at most four of them.
    val names = changed.associate { f ->
      val stem = f.path.substringAfterLast('/').substringBefore('.')
      val own = symbols.filter { it.file == f.path && it.callable }.map { it.name }
      // The stem comes first so it survives the cut to four; a file whose names are all under four
      // characters searches nothing.
      f.path to (listOf(stem) + own).filter { it.length >= 4 }.distinct().take(4)
    }
    // One search covers every file, so a name shared by two files is looked up once.
    val found = finder.findAll(names.values.flatten().toSet(), 4, 2)

    val text = buildString {
      // Drawn from all files, not capped by sources.
      val testFiles = files.map { it.path }.filter(TestFiles::isTest)
      if (testFiles.isNotEmpty()) appendLine("Test files changed in this range: ${testFiles.joinToString()}")
      // Per changed file, the searched names that produced a non-empty result.
      val body = names.mapValues { (_, ns) -> ns.mapNotNull { n -> found[n]?.takeUnless { it.empty }?.let { n to it } } }
      changed.forEach { f ->
        val hits = body.getValue(f.path)
        if (hits.isEmpty()) {
          // With no names left, the note reads "mentions it".
          appendLine("- ${f.path}: no test is named after or mentions ${names.getValue(f.path).joinToString().ifEmpty { "it" }}")
        } else {
          appendLine("- ${f.path}:")
          hits.forEach { (name, r) ->
            r.named.forEach { appendLine("    $name → named after it: $it") }
            r.mentioning.forEach { h ->
              fun show(line: String, at: Int) = SourceLine.quote(line, "${h.file}:$at")
              // Each matched line is numbered by its position in the hit, starting at one.
              appendLine("    $name → ${h.file}: ${h.lines.withIndex().joinToString("; ") { (i, l) -> "${i + 1}: ${show(l.trim(), h.numbers[i])}" }}")
            }
          }
        }
      }
    }
    return text.takeIf { it.isNotBlank() }?.let { ContextSection("Tests of the changed code (searched by name in the open folder)", it) }
  }
}
