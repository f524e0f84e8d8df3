/*
 * Keeps the wrapped feature comparator's result unless it is zero, then compares lowercased
 * labels, so "Beta" and "beta" tie and "alpha" precedes "Beta".
 */
package com.altatix.codereview.github.week

import com.altatix.client.response.github.GitHubWeekFeature
import java.util.Comparator

class FeaturesThenByLabel(
    private val previous: Comparator<GitHubWeekFeature>,
) : Comparator<GitHubWeekFeature> {
    override fun compare(a: GitHubWeekFeature, b: GitHubWeekFeature): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.label.lowercase(), b.label.lowercase())
}
