package com.altatix.codereview.github.retro

import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.client.response.github.RetroPattern

/**
 * What the writer sees of a week: the response worded as text, with people and
 * pull requests given short ids (P1, R123, ...).
 *
 * The maps lead from each short id back to the login or pull request number it
 * stands for.
 */
class WeekDigest(val week: GitHubWeekResponse, val patterns: List<RetroPattern>) {

  val people: Map<String, String> = week.people.mapIndexed { i, p -> "P${i + 1}" to p.login }.toMap()
  val pulls: Map<String, Int> = week.pulls.associate { "R${it.number}" to it.number }
  val patternIds: Set<String> = patterns.mapTo(LinkedHashSet()) { it.id }

  /** The facts, in a fixed order, worded for a person. */
  val text: String = buildString {
    append("Repository ${week.repository}, the ${week.days} days ${week.start} to ${week.end}")
      .append(if (week.current) " (up to now)" else "").append(".").appendLine()
    appendLine()

    appendLine("Patterns counted from the data:")
    patterns.forEach { pattern -> appendLine("${pattern.id} [${pattern.tone}] ${pattern.title}: ${pattern.detail}") }
    appendLine()

    appendLine("Flow, one value per window of ${week.days} days, oldest first, the last is this window:")
    week.flow.forEachIndexed { i, tile ->
      val values = tile.weeks.joinToString(", ") { v -> v?.let { "%.1f".format(it) } ?: "-" }
      appendLine("M${i + 1} ${tile.key} (${tile.format}): $values")
    }
    appendLine()

    appendLine("People:")
    week.people.forEachIndexed { i, p ->
      val review = p.reviews ?: "unknown"
      val merge = p.medianWaitHours?.let { ", median time to merge ${WeekPatterns.hours(it)}" } ?: ""
      val first = p.medianReviewHours?.let { ", median first review ${WeekPatterns.hours(it)}" } ?: ""
      val size = p.medianLines?.let { ", median size $it lines" } ?: ""
      val waiting = p.queue?.let { ", $it reviews waiting on them" } ?: ""
      appendLine("P${i + 1} ${p.login}: merged ${p.merged}, pull requests ${p.authored}, " +
          "reviews given $review$merge$first$size$waiting")
    }
    appendLine()

    appendLine("Features:")
    week.features.forEachIndexed { i, f ->
      val numbers = f.pulls.joinToString(", ") { "#$it" }
      val authors = f.authors.joinToString(", ")
      appendLine("F${i + 1} ${f.label} (${f.status}): ${f.merged} merged, ${f.open} open, " +
          "pull requests $numbers, by $authors")
    }
    appendLine()

    appendLine("Pull requests:")
    week.pulls.forEach { p ->
      val size = "+${p.additions} -${p.deletions}"
      val merged = p.mergedAt?.let { ", merged $it" } ?: ""
      val first = p.firstReviewHours?.let { ", first review after ${WeekPatterns.hours(it)}" } ?: ", no review"
      val requested = if (p.requested.isNotEmpty()) ", waiting on ${p.requested.joinToString(", ")}" else ""
      appendLine("R${p.number} \"${p.title}\" by ${p.author ?: "unknown"}: ${p.stage}, $size, " +
          "opened ${p.openedAt ?: "unknown"}$merged$first$requested")
    }
    if (week.notes.isNotEmpty()) {
      appendLine()
      appendLine("What the numbers cannot see:")
      week.notes.forEach { appendLine("- $it") }
    }
  }

  /** Identifies the text of the week, as the unsigned hex of its hash code. */
  val hash: String = Integer.toHexString(text.hashCode())
}
