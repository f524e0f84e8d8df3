package com.altatix.codereview.github.retro

import com.altatix.client.response.github.GitHubWeekPull
import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.client.response.github.GitHubWeekTile
import java.time.Instant

/**
 * The week as a rule reads it: the response, plus the few derived views the rules
 * use, built once.
 */
class WeekFacts(val week: GitHubWeekResponse) {

  /** Pull requests merged inside the week's window. */
  val merged: List<GitHubWeekPull> = week.pulls
    .filter { it.stage == "merged" && it.mergedAt?.let(::inWindow) == true }

  /** Flow tiles keyed by the tile id. */
  val tiles: Map<String, GitHubWeekTile> = week.flow.associateBy { it.key }

  /**
   * Window starts of the trends, kept only when the response carries exactly `n`
   * windows; otherwise no dates at all.
   */
  fun windows(n: Int): List<String> =
    week.trends.windows.takeIf { it.size == n }?.map { it.start } ?: emptyList()

  /** Whether the timestamp falls in the week; an unparsable one counts as inside. */
  private fun inWindow(iso: String): Boolean = runCatching {
    val at = Instant.parse(iso).toEpochMilli()
    at >= week.startMillis && at < week.endMillis
  }.getOrDefault(true)
}
