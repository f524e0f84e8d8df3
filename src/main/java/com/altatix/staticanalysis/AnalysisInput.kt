package com.altatix.staticanalysis

import java.nio.file.Path

/**
 * What one analysis reads: the changed files of a range, the open folder they live in, and the
 * folder's rule settings.
 */
data class AnalysisInput(
    /** The changed files, generated ones left out. */
    val files: List<ChangedFile>,
    /** The open folder. */
    val root: Path,
    /** The folder's tuning, applied to the report. */
    val rules: RuleSettings = RuleSettings.NONE,
    /** The head commit, or `WORKTREE` for uncommitted changes. */
    val headSha: String,
    /** The repository's folder relative to [root]; empty for the folder itself. */
    val repository: String,
)
