package com.altatix.codereview.github.week

import java.time.Instant

/**
 * Everything the PR log knows about one repository, in one shape.
 *
 * [github] holds the pulls found on GitHub; [local] holds the pulls from the
 * local store. `localFrom` is where the local records begin; `null` means
 * unbounded.
 */
data class RepositoryHistory(
    val repository: String,
    val github: PullHistory,
    val local: List<PullRecord> = emptyList(),
    val localFrom: Instant? = null,
)
