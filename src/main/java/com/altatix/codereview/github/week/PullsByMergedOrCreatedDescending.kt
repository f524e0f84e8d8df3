/*
 * Orders pulls by mergedAt descending, substituting createdAt for any pull whose mergedAt is null.
 */
package com.altatix.codereview.github.week

import java.util.Comparator

class PullsByMergedOrCreatedDescending : Comparator<PullRecord> {
    override fun compare(a: PullRecord, b: PullRecord): Int = compareValues(
        b.mergedAt ?: b.createdAt,
        a.mergedAt ?: a.createdAt,
    )
}
