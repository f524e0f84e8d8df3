/*
 * Records a verdict and its reason for an id, optionally tied to a file, line and evidence.
 */
package com.altatix.codereview.draft.write

data class DraftedVerdict(
    val id: String = "",
    val verdict: String = "",
    val why: String = "",
    val file: String? = null,
    val line: Int? = null,
    val evidence: DraftedEvidence? = null
)
