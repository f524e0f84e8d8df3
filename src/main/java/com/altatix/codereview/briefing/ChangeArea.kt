/*
 * Sorts a changed file into a review area and decides how the file or its chapter is glanced at.
 * `of` maps the file's kind first and sends code and other files to `code`, which checks path
 * folders, extension and name in a fixed order. Each constant can override `glanceChapter`,
 * `glanceFile` or `edited`, and each returns a skim or skip Glance with a reason.
 */
package com.altatix.codereview.briefing

import com.altatix.client.response.FileChange
import com.altatix.codemap.PathRules
import com.altatix.sourceparser.Language

/** The surface a changed file touches; `lane` marks the areas a change is read across. */
enum class ChangeArea(val id: String, val label: String, val lane: Boolean) {
    FRONTEND("fe", "Frontend", true),
    CONTRACT("api", "API contract", true),
    BACKEND("be", "Backend", true),
    DATA("data", "Data", true),
    INFRA("infra", "Infra", true),
    /**
     * Manifests and build scripts get a dependency reason and other config gets "settings". Pure
     * renames are still skipped by the default `glanceFile`.
     */
    CONFIG("config", "Config", false) {
        override fun edited(file: FileChange, quiet: Boolean) =
            Glance.skim(if (isManifest(file.path)) "dependencies or build" else "settings")
    },
    /**
     * This overrides `glanceFile` itself, so the rename rule does not apply. `quiet` is ignored,
     * code files are skimmed and other test files are skipped as fixtures.
     */
    TEST("test", "Tests", false) {
        override fun glanceFile(file: FileChange, quiet: Boolean) =
            if (Language.isCode(file.path)) Glance.skim("a test with no changed code it checks")
            else Glance.skip("test fixture")
    },
    /**
     * Chapters and edited files are both skipped, and pure renames are skipped earlier by the
     * default `glanceFile`.
     */
    DOCS("docs", "Docs", false) {
        override fun glanceChapter(title: String) = Glance.skip("documentation")
        override fun edited(file: FileChange, quiet: Boolean) = Glance.skip("documentation")
    },
    /**
     * Chapters are skimmed but file edits are skipped, and the reason notes when the status is
     * "deleted" or "removed".
     */
    TOOLING("tool", "Tooling", false) {
        override fun glanceChapter(title: String) = Glance.skim("tooling: $title")
        override fun edited(file: FileChange, quiet: Boolean) =
            Glance.skip(if (file.status == "deleted" || file.status == "removed") "tooling removed" else "tooling")
    },
    /**
     * Skipped at both levels whatever the status, including renames.
     */
    GENERATED("gen", "Generated", false) {
        override fun glanceChapter(title: String) = Glance.skip("generated")
        override fun glanceFile(file: FileChange, quiet: Boolean) = Glance.skip("generated")
    };

    /** How a chapter in this area is glanced at. */
    open fun glanceChapter(title: String): Glance = Glance.skim("a small change: $title")

    /** How a changed file in this area is glanced at; a pure rename is skipped. */
    open fun glanceFile(file: FileChange, quiet: Boolean): Glance {
        // Only a rename with zero added and zero removed lines is skipped here, and a rename with
        // edits falls through to `edited`.
        if (file.status == "renamed" && file.added + file.removed == 0) return Glance.skip("renamed, no edit")
        return edited(file, quiet)
    }

    /** A file in this area whose edit lives outside any function (or not in code at all). */
    protected open fun edited(file: FileChange, quiet: Boolean): Glance =
        Glance.skim(
            if (quiet) "no behavior change: formatting, comments or moves"
            else "changed outside any function: fields, constants, imports",
        )

    companion object {
        private val MANIFESTS =
            setOf(
                "package.json",
                "libs.versions.toml",
                "go.mod",
                "Cargo.toml",
                "pyproject.toml",
                "pom.xml",
                "Gemfile",
                "composer.json",
                "requirements.txt",
            )

        // Only the last path segment is tested. "app/build.gradle.kts" matches by prefix, but
        // "package-lock.json" does not.
        fun isManifest(path: String): Boolean {
            val name = path.substringAfterLast('/')
            return name in MANIFESTS ||
                name.startsWith("build.gradle") ||
                name.startsWith("settings.gradle")
        }

        private val WEB_EXT = setOf("tsx", "jsx", "vue", "svelte", "astro", "css", "scss", "sass", "less", "html")
        private val SCRIPT_EXT = setOf("ts", "js", "mjs", "cjs", "mts", "cts")
        private val WEB_DIRS =
            setOf("web", "web-ui", "webapp", "frontend", "ui", "client", "components", "pages", "public", "www", "app")
        private val CONTRACT_EXT = setOf("proto", "graphql", "gql", "avsc")
        private val CONTRACT_DIRS =
            setOf("request", "requests", "response", "responses", "dto", "dtos", "contract", "contracts", "openapi", "proto")
        private val CONTRACT_NAME =
            Regex("(Request|Response|Dto|DTO)s?\\.[A-Za-z]+$|^(api|openapi|swagger)(\\.[a-z]+)+$")
        private val TOOLING_DIRS = setOf("scripts", "script", "check", "checks", "bin", "hack")
        private val DOC_DIRS = setOf("docs", "doc")

        /** The area of a changed file, from its kind and path. */
        fun of(path: String, kind: FileKind = FileKind.of(path)): ChangeArea =
            when (kind) {
                FileKind.GENERATED -> GENERATED
                FileKind.TEST -> TEST
                FileKind.DOC -> DOCS
                FileKind.INFRA -> INFRA
                FileKind.CONFIG -> CONFIG
                // Only the extension makes a data file a contract: "schema.proto" gives CONTRACT
                // and "seed.sql" gives DATA.
                FileKind.DATA -> if (ext(path) in CONTRACT_EXT) CONTRACT else DATA
                FileKind.CODE, FileKind.OTHER -> code(path)
            }

        private fun code(path: String): ChangeArea {
            val name = path.substringAfterLast('/')
            // Folder checks use the lowercased path, while `name` keeps its case for
            // CONTRACT_NAME, which expects "Request", "Dto" and similar.
            val lower = path.lowercase()
            // Doc and tooling folders only decide the area outside an `src/` tree.
            val dirs = lower.split('/').dropLast(1)
            val ext = ext(path)
            // "scripts/x.ts" becomes TOOLING, but "src/scripts/x.ts" goes on to the contract and
            // web checks. Doc folders win over tooling folders.
            if ("src" !in dirs) {
                if (dirs.any { it in DOC_DIRS }) return DOCS
                if (dirs.any { it in TOOLING_DIRS }) return TOOLING
            }
            // Contract checks come before frontend ones, so "web/dto/User.tsx" is CONTRACT. The
            // name regex matches "UserRequest.kt", "OrderDtos.java" or "openapi.yaml".
            if (ext in CONTRACT_EXT ||
                dirs.any { it in CONTRACT_DIRS } ||
                CONTRACT_NAME.containsMatchIn(name)
            ) return CONTRACT
            if (ext in WEB_EXT) return FRONTEND
            // A script extension alone is not enough: "server/index.ts" is BACKEND unless a web
            // folder or a "ui" layer says otherwise.
            if (ext in SCRIPT_EXT) {
                if (dirs.any { it in WEB_DIRS }) return FRONTEND
                // the layer PathRules reads from the path
                if (PathRules.layerOf(path, "code") == "ui") return FRONTEND
            }
            // Files Language.isCode rejects count as frontend only under a web folder.
            if (!Language.isCode(path) && dirs.any { it in WEB_DIRS }) return FRONTEND
            return BACKEND
        }

        // Takes the lowercased text after the last dot of the file name, or "" when it has none,
        // so "a.b/Makefile" gives "".
        private fun ext(path: String) = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    }
}
