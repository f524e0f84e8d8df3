package com.altatix.codereview.github.retro

import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.client.response.github.RetroPattern
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Reads the week through every rule and keeps the patterns they find.
 * Adding a fact about the team is adding a rule.
 */
object WeekPatterns {

  const val MOST = 50

  const val SLOW_CHANGE = 0.25

  /** The findings of every rule, in rule order, numbered T1, T2, ... */
  fun of(week: GitHubWeekResponse): List<RetroPattern> {
    val facts = WeekFacts(week)
    return RULES
      .flatMap { it.find(facts) }
      .mapIndexed { i, found -> found.pattern("T${i + 1}") }
  }

  /** Share of the whole in whole percent, 0 when the whole is 0. */
  fun percent(part: Int, whole: Int): Int =
    if (whole == 0) 0 else (100.0 * part / whole).roundToInt()

  /** Always signed: "+" for a rise, a minus sign otherwise. */
  fun signed(change: Double): String =
    (if (change > 0) "+" else "\u2212") + (abs(change) * 100).roundToInt() + "%"

  /** Minutes under an hour, whole hours under a day, else days to one decimal. */
  fun hours(h: Double): String = when {
    h < 1 -> "${(h * 60).roundToInt()}m"
    h < 24 -> "${h.roundToInt()}h"
    else -> "${(h / 24 * 10).roundToInt() / 10.0}d".replace(".0d", "d")
  }

  /** In the order their findings are listed. */
  private val RULES: List<WeekRule> = listOf(
    ThroughputRule,
    ReviewCoverageRule,
    SizeRule,
    SpeedRule,
    WaitingRule,
    PeopleRule,
    ScopeRule,
  )
}
