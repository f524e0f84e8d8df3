/*
 * Orders features by the position of their status in GitHubWeek.STATUS_ORDER, so earlier statuses
 * come first; a status absent from that order gets index -1 and sorts before every listed one.
 */
package com.altatix.codereview.github.week

import com.altatix.client.response.github.GitHubWeekFeature
import java.util.Comparator

class FeaturesByStatus : Comparator<GitHubWeekFeature> {
    override fun compare(a: GitHubWeekFeature, b: GitHubWeekFeature): Int =
        compareValues(GitHubWeek.STATUS_ORDER.indexOf(a.status), GitHubWeek.STATUS_ORDER.indexOf(b.status))
}
