/*
 * Immutable value holding a URL, a pull request number and two integer counts, compared by value
 * as a data class.
 */
package com.altatix.codereview.draft

data class Publication(
    val url: String,
    val pullRequest: Int,
    val inline: Int,
    val outside: Int,
)
