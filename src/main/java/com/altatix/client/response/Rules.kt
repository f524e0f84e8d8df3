package com.altatix.client.response

/** A folder's rules: the linter setups found, the approved rule profile and the custom text rules. */
data class RepoRulesResponse(
    val linters: List<LinterConfigResponse>,
    val profile: RuleProfileResponse?,
    val custom: List<CustomRuleResponse>,
)

/** A linter configuration file found in the folder, and the linter it configures. */
data class LinterConfigResponse(val path: String, val linter: String)

/** The approved tech-stack profile; [stale] when the files it was read from have changed since. */
data class RuleProfileResponse(
    val rules: List<RuleChoiceResponse>,
    val linters: List<String>,
    val model: String?,
    val approvedAt: Long,
    val stale: Boolean,
)

/** A profile the model proposed, for a person to approve. */
data class RuleProfileProposalResponse(
    val linters: List<String>,
    val rules: List<RuleChoiceResponse>,
    val conventions: List<ConventionResponse>,
    /** What the model proposed that did not hold up, in words. */
    val dropped: List<String>,
    val model: String?,
)

/** One rule chosen for the stack: its new [action] against its [current] severity, and the line that argues for it. */
data class RuleChoiceResponse(
    val rule: String,
    val title: String,
    val action: String,
    val current: String,
    val file: String,
    val line: Int,
    val why: String,
)

/** A house convention the model read from the folder, cited at [path]:[line]. */
data class ConventionResponse(
    val title: String,
    val text: String,
    val paths: List<String>,
    val path: String,
    val line: Int,
)

/** A custom text rule: a regular expression over files with the given extensions. */
data class CustomRuleResponse(
    val id: String,
    val title: String,
    val severity: String,
    val pattern: String,
    val message: String,
    val extensions: List<String>,
    /** Whether it applies to tests only (true), to non-tests only (false) or to both (null). */
    val tests: Boolean?,
    /** The sentence the rule was written from. */
    val sentence: String,
)

/** A drafted custom rule and what it matches in the folder, before it is saved. */
data class CustomRuleDraftResponse(
    val rule: CustomRuleResponse,
    val matches: List<RuleMatchResponse>,
    val total: Int,
    val files: Int,
    val problems: List<String>,
)

/** One line a rule matches. */
data class RuleMatchResponse(val path: String, val line: Int, val text: String)

/** A team review rule, in words, for the files its [paths] globs match (all when empty). */
data class ReviewRuleResponse(
    val id: String,
    val title: String,
    val text: String,
    val paths: List<String>,
    val enabled: Boolean,
)
