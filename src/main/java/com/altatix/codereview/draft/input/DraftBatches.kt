package com.altatix.codereview.draft.input

import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.diff.Hunks

/**
 * What the model is shown of a change, within one size budget: which files are generated (and
 * never shown), how the hunks are rendered, and how files are cut into batches that fit.
 */
object DraftBatches {

    /** Characters of rendered diff one batch, or one prompt, may hold. */
    internal const val BUDGET = 60_000

    /**
     * These are matched against the file name only, in any directory.
     */
    private val LOCKFILES = setOf(
        "package-lock.json",
        "npm-shrinkwrap.json",
        "yarn.lock",
        "pnpm-lock.yaml",
        "bun.lockb",
        "Cargo.lock",
        "go.sum",
        "poetry.lock",
        "Pipfile.lock",
        "uv.lock",
        "Gemfile.lock",
        "composer.lock",
        "Podfile.lock",
        "pubspec.lock",
        "mix.lock",
        "flake.lock",
        "gradle.lockfile",
    )

    /**
     * Suffixes are tested on the file name, case-sensitively: e.g. "app.min.js",
     * "api_pb2_grpc.pyi", "x.generated.ts" or "Form1.designer.cs" match.
     */
    private val GENERATED_NAME = Regex(
        "\\.min\\.(js|css)$|\\.map$|\\.lockfile$|\\.pb\\.go$|_pb2(_grpc)?\\.pyi?$|\\.g\\.dart$|\\.freezed\\.dart$" +
            "|\\.generated\\.[A-Za-z]+$|\\.designer\\.cs$",
    )

    private val GENERATED_DIRS = setOf("generated", "__generated__")

    /** True for a lockfile, a minified bundle or source map, or codegen output, by its path alone. */
    fun generated(path: String): Boolean {
        // With no '/', the whole path is the name.
        val name = path.substringAfterLast('/')
        // dropLast(1) limits the directory rule to folders, so a file named "generated" does not
        // match by that rule.
        return name in LOCKFILES ||
            GENERATED_NAME.containsMatchIn(name) ||
            path.split('/').dropLast(1).any { it in GENERATED_DIRS }
    }

    /** The one-line note that stands for a generated file the review leaves out. */
    fun generatedNote(path: String): String = "$path: generated, not reviewed"

    /**
     * The files' hunks as the model sees them, each file under `### path (status)`. The [important]
     * files claim the budget first; a file that does not fit shows only its first hunks, or none,
     * and says so in `omitted`. `hunks` counts each shown file's leading hunks, in render order.
     */
    fun diff(files: List<FileDiff>, important: Set<String> = emptySet()): ShownDiff {
        val omitted = mutableListOf<String>()
        val counts = HashMap<String, Int>()
        var left = BUDGET
        // False sorts first, so important files claim the budget first. The stable sort keeps the
        // given order within each group.
        for (f in files.sortedBy { it.path !in important }) {
            when {
                generated(f.path) -> omitted += generatedNote(f.path)
                f.hunks.isEmpty() -> omitted += "${f.path}: no text change to show"
                else -> {
                    // Only leading hunks are cut to: the readers take a prefix of each file's hunks.
                    var shown = 0
                    // The header and the trailing blank line count against what is left, even
                    // though a file may show no hunk.
                    var size = render(f, 0).length
                    for (i in f.hunks.indices) {
                        val more = hunk(f, i).length
                        // Counting stops at the first hunk that does not fit; a later, smaller one
                        // is not tried.
                        if (size + more > left) break
                        size += more
                        shown = i + 1
                    }
                    if (shown == 0) {
                        omitted += "${f.path}: left out, over the size budget"
                    } else {
                        counts[f.path] = shown
                        // E.g. with 60000 left, a 40-character header and hunks of 30000 and
                        // 35000: one hunk is shown, and 29960 is left.
                        left -= size
                        if (shown < f.hunks.size) {
                            omitted += "${f.path}: $shown of ${f.hunks.size} hunks shown, " +
                                "the rest over the size budget"
                        }
                    }
                }
            }
        }
        val hunks = LinkedHashMap<String, Int>()
        val text = buildString {
            // Output follows the caller's file order, not budget order, and only files with at
            // least one shown hunk appear.
            for (f in files) {
                val count = counts[f.path] ?: continue
                hunks[f.path] = count
                append(render(f, count))
            }
        }
        return ShownDiff(text, omitted, hunks)
    }

    /**
     * Cuts the files into consecutive batches whose [cost] stays within the budget, the [important]
     * files first; a file over the budget gets a batch of its own.
     */
    fun batches(files: List<FileDiff>, important: Set<String>): List<List<FileDiff>> {
        val batches = mutableListOf<MutableList<FileDiff>>()
        var size = 0
        for (f in files.sortedBy { it.path !in important }) {
            val cost = cost(f)
            // The first file always opens a batch. A file over BUDGET sits alone, since the next
            // nonzero cost also overflows: costs 50000, 20000 and 5000 give [50000] and [20000,
            // 5000].
            if (batches.isEmpty() || size + cost > BUDGET) {
                batches.add(mutableListOf())
                size = 0
            }
            batches.last().add(f)
            size += cost
        }
        return batches
    }

    /** The characters [diff] renders for the whole file; nothing for a generated one. */
    fun cost(file: FileDiff): Int = if (generated(file.path)) 0 else render(file, file.hunks.size).length

    private fun hunk(f: FileDiff, i: Int) =
        Hunks.lines(i, f.hunks[i], f.base, f.head).joinToString("") { it + "\n" }

    /**
     * With count 0 this renders just the header and a blank line, the size of an empty file entry.
     */
    private fun render(f: FileDiff, count: Int): String =
        "### ${f.path} (${f.status})\n" + (0 until count).joinToString("") { hunk(f, it) } + "\n"
}
