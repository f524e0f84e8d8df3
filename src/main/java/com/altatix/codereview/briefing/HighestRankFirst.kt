/*
 * Sorts changes by descending rank by swapping the arguments to compareValues.
 */
package com.altatix.codereview.briefing

import com.altatix.client.response.BriefingChange

class HighestRankFirst : Comparator<BriefingChange> {
    override fun compare(a: BriefingChange, b: BriefingChange) = compareValues(b.rank, a.rank)
}
