package com.altatix.codereview.tuning

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.name

/**
 * Scans a repo for linter config files such as `.eslintrc.json` or `detekt.yml`
 * and returns their raw text, unparsed.
 */
object LinterConfigs {

    /** Linters recognised by file name alone. */
    private val BY_NAME = mapOf(
        ".eslintrc" to "ESLint",
        ".eslintrc.json" to "ESLint",
        ".eslintrc.js" to "ESLint",
        ".eslintrc.cjs" to "ESLint",
        ".eslintrc.yml" to "ESLint",
        ".eslintrc.yaml" to "ESLint",
        "eslint.config.js" to "ESLint",
        "eslint.config.mjs" to "ESLint",
        "eslint.config.cjs" to "ESLint",
        "eslint.config.ts" to "ESLint",
        "biome.json" to "Biome",
        "biome.jsonc" to "Biome",
        "tslint.json" to "TSLint",
        "detekt.yml" to "detekt",
        "detekt.yaml" to "detekt",
        "detekt-config.yml" to "detekt",
        ".editorconfig" to "EditorConfig",
        "ruff.toml" to "Ruff",
        ".ruff.toml" to "Ruff",
        ".flake8" to "flake8",
        ".pylintrc" to "pylint",
        "pylintrc" to "pylint",
        ".golangci.yml" to "golangci-lint",
        ".golangci.yaml" to "golangci-lint",
        ".golangci.toml" to "golangci-lint",
        ".golangci.json" to "golangci-lint",
        "clippy.toml" to "clippy",
        ".clippy.toml" to "clippy",
        ".rubocop.yml" to "RuboCop",
        "phpcs.xml" to "PHP_CodeSniffer",
        "phpcs.xml.dist" to "PHP_CodeSniffer",
        "phpstan.neon" to "PHPStan",
        "phpstan.neon.dist" to "PHPStan",
        ".swiftlint.yml" to "SwiftLint",
        "checkstyle.xml" to "Checkstyle",
        "pmd.xml" to "PMD",
        // project instruction files
        "AGENTS.md" to "Project notes",
        "CLAUDE.md" to "Project notes",
        "CONTRIBUTING.md" to "Project notes",
    )

    /**
     * These files can contain config for multiple linters, so we only count it
     * if it contains the header (e.g. `[tool.ruff]`, `[flake8]`)
     */
    private val BY_SECTION: Map<String, List<Pair<String, String>>> = mapOf(
        "pyproject.toml" to listOf("[tool.ruff" to "Ruff", "[tool.pylint" to "pylint", "[tool.flake8" to "flake8"),
        "setup.cfg" to listOf("[flake8]" to "flake8", "[pylint" to "pylint"),
        "tox.ini" to listOf("[flake8]" to "flake8"),
    )

    /** Vendored / generated dirs we don't walk into. */
    private val SKIPPED = setOf(
        "node_modules",
        ".git",
        "build",
        "dist",
        "target",
        "out",
        "vendor",
        ".gradle",
        ".idea",
        ".venv",
        "venv",
        "__pycache__",
        ".next",
    )

    private const val DEPTH = 3
    private const val MAX_FILES = 14
    const val RUNAWAY = 200_000

    /**
     * The linter config files found under the repo root.
     * [Found.path] is relative and slash-separated, and [Found.linter] is the tool it configures.
     */
    fun find(root: Path): List<Found> {
        if (!Files.isDirectory(root)) return emptyList()
        val out = mutableListOf<Found>()
        walk(out, root, root, 0)
        // sortedBy is stable, so files at the same depth keep walk order (by name, parents before
        // children). Beyond MAX_FILES, the deepest files are dropped.
        return out
            // Shallow files first.
            .sortedBy { f -> f.path.count { it == '/' } }
            .take(MAX_FILES)
    }

    /** Exactly what a file contains, raw. */
    fun text(file: Path): String = Files.readString(file)

    /** Short hex fingerprint of [text]: the first 8 bytes of its SHA-256. */
    fun hash(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // 8 bytes give 16 hex characters.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    private fun read(file: Path): String? = runCatching { Files.readString(file) }.getOrNull()

    private fun walk(out: MutableList<Found>, root: Path, dir: Path, depth: Int) {
        // An unreadable directory is treated as empty instead of failing the scan. Sorting by name
        // makes the walk order, and so the final list, the same on every run.
        val entries = runCatching { Files.list(dir).use { it.toList() } }
            .getOrDefault(emptyList())
            .sortedBy { it.name }

        for (file in entries.filter { Files.isRegularFile(it) }) {
            val name = file.name
            // An exact name match wins. For section files the first heading in list order wins, so
            // a pyproject.toml with both `[tool.ruff` and `[tool.pylint` counts as Ruff. Matching
            // is by substring, so `[tool.ruff.lint]` also matches.
            val linter = BY_NAME[name]
                ?: BY_SECTION[name]?.let { sections ->
                    read(file)?.let { fileText -> sections.firstOrNull { (heading, _) -> heading in fileText }?.second }
                }
                ?: continue
            // Section files are read twice. A file that cannot be read is skipped.
            val text = read(file) ?: continue
            // relativize uses the platform separator, so Windows backslashes are turned into
            // slashes.
            out.add(Found(root.relativize(file).toString().replace('\\', '/'), linter, text))
        }

        // The root is depth 0, so files are collected from the root and up to three directory
        // levels below it.
        if (depth >= DEPTH) return

        for (child in entries.filter {
            // Files.isDirectory follows links, so the symlink check is what keeps linked
            // directories from being walked, including link cycles.
            Files.isDirectory(it) && it.name !in SKIPPED && !Files.isSymbolicLink(it)
        }) {
            walk(out, root, child, depth + 1)
        }
    }

    /** A linter config file that was found. */
    class Found(val path: String, val linter: String, val text: String) {
        /**
         * Both values are recomputed on every access.
         */
        val lines: List<String> get() = text.lines()
        val hash: String get() = LinterConfigs.hash(text)
    }
}
