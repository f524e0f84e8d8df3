package com.altatix.codereview.tuning

/** One rule chosen for the tech stack: the [rule] id, its [action], the evidence location
 *  ([file]/[line]), and the reason [why]. */
data class RuleChoice(
    val rule: String = "",
    val action: String = "",
    val file: String = "",
    val line: Int = 0,
    val why: String = "",
)
