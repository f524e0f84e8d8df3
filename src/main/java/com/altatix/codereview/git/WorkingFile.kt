package com.altatix.codereview.git

// A changed file in the working tree: its path, its status letter and whether the change is staged.
data class WorkingFile(
    val path: String,
    val status: String,
    val staged: Boolean,
)
