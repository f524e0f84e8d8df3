/*
 * Holds the fixed system instruction used when generating a commit message from a staged diff.
 */
package com.altatix.codereview.commit

object CommitPrompts {
    /**
     * trimIndent removes the shared leading indentation, so the text carries none of the source
     * layout.
     */
    val COMMIT_SYSTEM = """
        You write a Git commit message for the staged change you are shown. First line: an imperative summary under 72 characters, no trailing period. Then a blank line and, when the change is more than trivial, a short body: what changed and why, as a few lines or "- " bullets wrapped at 72 characters.
        Describe only what the diff shows. No code fences, no quotes around the message, nothing but the message.
    """.trimIndent()
}
