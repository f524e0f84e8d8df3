package com.altatix.changes

import com.altatix.client.response.ChangeSide
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ReviewCaseSummary
import com.altatix.client.response.ReviewFinding

/** Text about a change: its description, or one case's code, with the [locations] that text shows. */
data class CaseText(val text: String, val locations: List<CodeLocation>)

/** One case of a change: its [summary] and the functions it [changes]. */
data class CaseDetail(val summary: ReviewCaseSummary, val changes: List<CaseFunction>)

/**
 * A changed function (or other declaration) of a case, on both sides: a null [base] means it was
 * added, a null [head] that it was removed. [symbolId] and [callers] are the code index's, when the
 * head is the indexed version of [file]; [baseFile] is the file it was read from in the base.
 */
data class CaseFunction(
    val owner: String,
    val name: String,
    val file: String,
    val base: ChangeSide?,
    val head: ChangeSide?,
    val symbolId: String?,
    val callers: Int?,
    val findings: List<ReviewFinding>,
    val baseFile: String?,
)
