/*
 * Keeps the wrapped person comparator's nonzero result and otherwise orders by login ascending, so
 * tied people come out "alpha" before "beta".
 */
package com.altatix.codereview.github.week

import com.altatix.client.response.github.GitHubWeekPerson
import java.util.Comparator

class PeopleThenByLogin(
    private val previous: Comparator<GitHubWeekPerson>,
) : Comparator<GitHubWeekPerson> {
    override fun compare(a: GitHubWeekPerson, b: GitHubWeekPerson): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.login, b.login)
}
