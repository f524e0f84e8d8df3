package com.altatix.client.request

/** Draft a custom rule from a [sentence], with example lines it must [match] and lines it must [pass]. */
data class CustomRuleDraftRequest(
    val sentence: String,
    val match: List<String> = emptyList(),
    val pass: List<String> = emptyList(),
)

/** Save a custom text rule; a null or blank [id] makes a new one from the title. */
data class CustomRuleRequest(
    val id: String? = null,
    val title: String,
    val severity: String = "concern",
    val pattern: String,
    val message: String,
    val extensions: List<String> = emptyList(),
    /** Tests only (true), non-tests only (false) or both (null). */
    val tests: Boolean? = null,
    val sentence: String = "",
    val match: List<String> = emptyList(),
    val pass: List<String> = emptyList(),
)

/** Approve a rule profile: the chosen rules, the linters recommended, and the model that proposed them. */
data class RuleProfileRequest(
    val rules: List<RuleChoiceRequest> = emptyList(),
    val linters: List<String> = emptyList(),
    val model: String? = null,
)

/** One rule chosen for the stack: its new [action] and the line ([file]:[line]) that argues for it. */
data class RuleChoiceRequest(
    val rule: String,
    val action: String,
    val file: String,
    val line: Int,
    val why: String = "",
)

/** Add a team review rule (null [id]) or change one; [paths] are globs, empty for every file. */
data class ReviewRuleRequest(
    val id: String? = null,
    val title: String = "",
    val text: String,
    val paths: List<String> = emptyList(),
    val enabled: Boolean = true,
)
