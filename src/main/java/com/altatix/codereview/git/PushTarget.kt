package com.altatix.codereview.git

/** Where a push would go. */
data class PushTarget(
    /** The remote's name. */
    val remote: String,
    /** The remote's URL, if known. */
    val url: String?,
    /** The branch it would be pushed to. */
    val remoteBranch: String,
    val upstreamSet: Boolean,
)
