package com.altatix.codereview.github.week

import java.util.Comparator

class GitHubWeekAttentionInlinedSortedByDescendingClosure2 : Comparator<PullRecord> {
    override fun compare(a: PullRecord, b: PullRecord): Int = compareValues(b.lines, a.lines)
}
