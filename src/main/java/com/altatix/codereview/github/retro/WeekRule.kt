package com.altatix.codereview.github.retro

/** One retro rule, run over the collected facts for a week. */
interface WeekRule {
    fun find(facts: WeekFacts): List<Finding>
}
