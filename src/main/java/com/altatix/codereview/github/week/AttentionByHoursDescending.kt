/*
 * Orders week attention entries so the largest hours value comes first, by comparing b's hours
 * against a's.
 */
package com.altatix.codereview.github.week

import com.altatix.client.response.github.GitHubWeekAttention
import java.util.Comparator

class AttentionByHoursDescending : Comparator<GitHubWeekAttention> {
    override fun compare(a: GitHubWeekAttention, b: GitHubWeekAttention): Int =
        compareValues(b.hours, a.hours)
}
