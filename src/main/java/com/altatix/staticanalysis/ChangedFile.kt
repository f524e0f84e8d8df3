package com.altatix.staticanalysis

/** A changed file at its head: all its lines and the 1-based numbers of those the change added. */
data class ChangedFile(val path: String, val lines: List<String>, val added: Set<Int>) {

    /** The added lines with their numbers, in file order. */
    fun addedLines(): List<Pair<Int, String>> =
        added.sorted().mapNotNull { n -> lines.getOrNull(n - 1)?.let { n to it } }
}
