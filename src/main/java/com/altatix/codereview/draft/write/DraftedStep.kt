/*
 * Holds file, hunk, thinking, verdict and reason strings; verdict defaults to "skip", the rest to
 * empty.
 */
package com.altatix.codereview.draft.write

data class DraftedStep(
    val file: String = "",
    val hunk: String = "",
    val thinking: String = "",
    val verdict: String = "skip",
    val reason: String = ""
)
