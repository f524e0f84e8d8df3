package com.altatix.codereview.briefing

import com.altatix.client.response.ChangeSide
import com.altatix.client.response.ReviewFinding

/**
 * A changed function as the briefing shows it: where it is, what happened to it, and what was said
 * and found about it.
 */
class ChangedFunction(
    val name: String,
    val file: String,
    val line: Int?,
    val symbolId: String?,
    val callers: Int?,
    /**
     * The finding kinds of this function. The diagram chooser reads it to decide whether its calls
     * are worth a sequence diagram.
     */
    val findings: Set<String> = emptySet(),
    /** What happened to this function, `changed` unless said otherwise. */
    val status: String = "changed",
    /** The side of the span in the base (old) tree, for rows that have one. */
    val base: ChangeSide? = null,
    /** The side of the span in the head (new) tree, for rows that have one. */
    val head: ChangeSide? = null,
    /** The function's file in the base tree, when one is known. */
    val baseFile: String? = null,
    val said: List<String> = emptyList(),
    /** The review findings about this function. */
    val found: List<ReviewFinding> = emptyList(),
)
