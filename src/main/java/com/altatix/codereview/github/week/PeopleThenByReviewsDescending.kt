/*
 * On a tie from the wrapped person comparator, orders by reviews descending, counting a null
 * reviews value as 0, so null ties with 0 and sorts after 2.
 */
package com.altatix.codereview.github.week

import com.altatix.client.response.github.GitHubWeekPerson
import java.util.Comparator

class PeopleThenByReviewsDescending(
    private val previous: Comparator<GitHubWeekPerson>,
) : Comparator<GitHubWeekPerson> {
    override fun compare(a: GitHubWeekPerson, b: GitHubWeekPerson): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(b.reviews ?: 0, a.reviews ?: 0)
}
