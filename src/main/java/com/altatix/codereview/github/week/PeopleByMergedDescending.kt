/*
 * Orders week people by merged, highest first, by comparing b's value against a's; equal merged
 * values return zero.
 */
package com.altatix.codereview.github.week

import com.altatix.client.response.github.GitHubWeekPerson
import java.util.Comparator

class PeopleByMergedDescending : Comparator<GitHubWeekPerson> {
    override fun compare(a: GitHubWeekPerson, b: GitHubWeekPerson): Int =
        compareValues(b.merged, a.merged)
}
