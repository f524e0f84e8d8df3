package com.altatix.codereview.skill

/**
 * One way to review. A skill answers a question ("is the impact understood?")
 * with a procedure the model follows and the tools it follows it with.
 */
data class ReviewSkill(
    val id: String,
    val description: String,
    val tools: List<String>,
    val playbook: String,
    val appliesTo: (SkillContext) -> Boolean,
)
