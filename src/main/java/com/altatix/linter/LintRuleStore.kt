package com.altatix.linter

import com.altatix.linter.rule.BrokenRule
import java.nio.file.Path

/** Where a folder's own rules are kept. */
interface LintRuleStore {
    /** The rules kept for the folder at [root]. */
    suspend fun load(root: Path): Loaded

    /** Keeps [rule], replacing the one with its id. */
    suspend fun save(root: Path, rule: LintRule)

    /** Removes the rule [id]; false when there was none. */
    suspend fun delete(root: Path, id: String): Boolean

    /** What a folder keeps: the rules in force, the files that could not be read, the ids switched off. */
    data class Loaded(
        val rules: List<LintRule> = emptyList(),
        val broken: List<BrokenRule> = emptyList(),
        val off: List<String> = emptyList(),
    )
}
