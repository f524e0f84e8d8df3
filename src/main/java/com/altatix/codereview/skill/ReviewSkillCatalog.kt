package com.altatix.codereview.skill

/** Picks skills for a review and turns them into exactly what the model will see. */
interface ReviewSkillCatalog {
    val all: List<ReviewSkill>

    /** Skills worth their prompt tokens for this review, in catalog order. */
    fun active(context: SkillContext): List<ReviewSkill> = all.filter { it.appliesTo(context) }

    /** The tool names to advertise: exactly the active skills' tools. */
    fun tools(skills: List<ReviewSkill>): Set<String> = skills.flatMap { it.tools }.toSet()

    /** The procedures, already ordered as the catalog lists them. */
    fun playbook(skills: List<ReviewSkill>): String =
        skills.joinToString("\n\n") { "## Skill: ${it.id}\n${it.playbook}" }
}
