package com.altatix.codereview.analysis

import com.altatix.staticanalysis.AnalyzerFinding

import java.util.Collections

/**
 * Remembers triage verdicts per finding, so a repeated review of the same input reuses the earlier
 * judgement instead of triaging again. Bounded in memory: past [max] entries the least recently used goes.
 */
class TriageVerdicts(private val max: Int = 4000) {
    private val kept =
        Collections.synchronizedMap(
            object : LinkedHashMap<String, TriageVerdict>(64, 0.75f, true) {
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TriageVerdict>) = size > max
            },
        )

    /** The root, the file and its text, the rule, and the finding's side and line. */
    private fun key(
        root: String,
        text: List<String>,
        f: AnalyzerFinding,
    ) = root + "|" + f.file + "|" + text.hashCode() + "|" + f.analyzer + "/" + f.rule + "|" + f.side + ":" + f.line

    fun of(
        root: String,
        text: List<String>,
        f: AnalyzerFinding,
    ) = kept[key(root, text, f)]

    fun keep(
        root: String,
        text: List<String>,
        f: AnalyzerFinding,
        verdict: TriageVerdict,
    ) {
        kept[key(root, text, f)] = verdict
    }
}
