package com.altatix.codereview.reviewer

import kotlin.test.Test
import kotlin.test.assertEquals

/** How the catalog picks reviewers for the changed files: the rule behind the drafts' options. */
class DefaultReviewerCatalogTest {
    private val catalog = DefaultReviewerCatalog()
    private val changed = listOf("src/App.kt", "build.gradle.kts", "infra/main.tf", "db/001_init.sql", "Gemfile")

    @Test
    fun `reviewers who know more of the changed files come first, ties in catalog order`() {
        // The order is by how many changed files each reviewer knows, most first. Ties keep
        // catalog order.
        val offered = catalog.responses(changed)

        // Two Kotlin files; then one file each, in catalog order (the specialist after the language experts).
        assertEquals(
            listOf("kotlin-savior" to 2, "rubyist" to 1, "sql-sheriff" to 1, "infra-ninja" to 1),
            offered.take(4).map { it.id to it.files },
        )
        // Every other reviewer is still offered, knowing none of the files, in catalog order.
        val rest = catalog.all.map { it.id } - offered.take(4).map { it.id }.toSet()
        assertEquals(rest, offered.drop(4).map { it.id })
        // Every reviewer past the first four knows none of the changed files.
        assertEquals(setOf(0), offered.drop(4).map { it.files }.toSet())
    }

    @Test
    fun `reviewers are named by id, any case, with or without an at sign`() {
        // "nobody" matches no reviewer and is dropped. "kotlin-savior" repeats "@Kotlin-Savior",
        // so it is kept once, at its first place.
        val picked = catalog.of(listOf("@Kotlin-Savior", "nobody", "infra-ninja", "kotlin-savior"))

        assertEquals(listOf("kotlin-savior", "infra-ninja"), picked.map { it.id })
    }
}
