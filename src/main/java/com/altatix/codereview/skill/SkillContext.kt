package com.altatix.codereview.skill

import com.altatix.codereview.reviewer.ReviewLens
import com.altatix.codereview.reviewer.ReviewPersona
import com.altatix.codereview.reviewer.Strictness

/** What a review is about, in the terms a skill selects on. */
class SkillContext(
    val strictness: Strictness,
    val personas: List<ReviewPersona> = emptyList(),
    val lenses: List<ReviewLens> = emptyList(),
    val paths: List<String> = emptyList(),
    val analysis: Boolean = false,
) {
    fun persona(id: String): Boolean = personas.any { it.id == id }

    fun lens(id: String): Boolean = lenses.any { it.id == id }
}
