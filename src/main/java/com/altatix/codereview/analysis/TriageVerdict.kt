package com.altatix.codereview.analysis

/**
 * A triage verdict that passed [FindingTriage.check]: one of [ALL], a one-line reason, the shown
 * line it rests on, and the model that gave it.
 */
data class TriageVerdict(val verdict: String, val why: String, val line: Int, val model: String) {
    companion object {
        const val REAL = "real"
        const val NOT_REAL = "not_real"
        const val UNSURE = "unsure"
        val ALL = setOf(REAL, NOT_REAL, UNSURE)
    }
}
