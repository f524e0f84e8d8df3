package com.altatix.codereview.github.week

/** An issue resolved during the week. */
data class ClosedIssue(val number: Int, val title: String)
