package com.altatix.codereview.analysis

import com.altatix.client.response.StaticAnalysisResponse

/**
 * Static analysis over the diff between two branches.
 */
interface ChangeAnalysis {
    /** The static-analysis report for [base]..[head]. */
    suspend fun analysis(base: String, head: String): StaticAnalysisResponse

    /** The same report reordered for the reviewer. */
    suspend fun triage(base: String, head: String): StaticAnalysisResponse
}
