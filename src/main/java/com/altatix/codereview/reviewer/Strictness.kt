/*
 * Defines two review levels, each bundling a label, a description, a round count, the severity
 * names it keeps, and instruction text. Levels are ranked by declaration order, parsed leniently
 * from a string id, and listed as ReviewModeResponse values.
 */
package com.altatix.codereview.reviewer

import com.altatix.client.response.ReviewModeResponse

/**
 * How hard the review digs: which severities are worth posting, how many
 * rounds run, and the instructions given to the reviewer.
 */
enum class Strictness(
    val id: String,
    val label: String,
    val description: String,
    val rounds: Int,
    val severities: Set<String>,
    val instructions: String,
) {
    /**
     * Declared first, so its ordinal is 0 and atLeast ranks it below STRICT; reordering the
     * entries would change every atLeast result.
     */
    DEFAULT(
        id = "default",
        label = "Default",
        description = "Breaks with evidence, missing tests, unclear code that will cost the next reader",
        rounds = 2,
        severities = setOf("blocker", "concern"),
        instructions = """
            Comment on every break you can prove, risky behavior changes, missing tests for changed behavior, and unclear code that will cost the next reader. Skip pure style preferences.
        """.trimIndent(),
    ),
    /**
     * Runs 6 rounds against DEFAULT's 2 and also keeps question and nit severities.
     */
    STRICT(
        id = "strict",
        label = "Strict",
        description = "Also design, error handling, naming and conventions, with small things marked as nits",
        rounds = 6,
        severities = setOf("blocker", "concern", "question", "nit"),
        instructions = """
            Audit exhaustively: everything a default audit covers, chasing each lead through the codebase until it breaks or holds, plus design and responsibilities, error handling, naming, consistency with the codebase's conventions, and test quality. Mark small ones as nit. Expect to leave a comment on most changed files.
        """.trimIndent(),
    );

    /** True when this level is at least as strict as [other]. */
    fun atLeast(other: Strictness): Boolean = ordinal >= other.ordinal

    companion object {
        /**
         * The id is trimmed and lowercased first, so " Nitpicky " and "STRICT" both give STRICT. A
         * null, blank or unknown id falls back to DEFAULT instead of failing.
         */
        fun of(id: String?): Strictness = when (id?.trim()?.lowercase()) {
            "strict", "nitpicky" -> STRICT
            else -> DEFAULT
        }

        /**
         * Builds one response per entry in declaration order, carrying only id, label and
         * description; rounds, severities and instructions are left out.
         */
        fun responses(): List<ReviewModeResponse> =
            entries.map { ReviewModeResponse(it.id, it.label, it.description) }
    }
}
