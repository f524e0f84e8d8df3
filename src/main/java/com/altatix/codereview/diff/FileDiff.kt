package com.altatix.codereview.diff

/** One file of a diff, with its base and head lines and its line-mapped hunks. */
class FileDiff(
    val path: String,
    val status: String,
    val base: List<String>,
    val head: List<String>,
    val hunks: List<Hunk>,
)
