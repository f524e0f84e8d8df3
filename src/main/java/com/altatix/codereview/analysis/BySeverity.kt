package com.altatix.codereview.analysis

import com.altatix.staticanalysis.AnalyzerFinding

/** Orders findings by the position of their severity in [AnalysisService.RANK]. */
class BySeverity<T> : Comparator<T> {
    /**
     * Both arguments must be AnalyzerFinding; another T fails the cast. A severity missing from
     * RANK gets index -1 and sorts first.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        AnalysisService.RANK.indexOf((a as AnalyzerFinding).severity),
        AnalysisService.RANK.indexOf((b as AnalyzerFinding).severity),
    )
}
