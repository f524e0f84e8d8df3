package com.altatix.codereview.github.week

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Reads the week's changes and the open PRs in parallel and returns them as a pair
 * (week first, open second).
 */
internal class WeekAndOpenRead(
  private val queries: PullStore.Queries,
  private val newest: Instant,
  private val search: (String) -> Searched,
) : suspend (CoroutineScope) -> Pair<Searched, Searched> {
  override suspend fun invoke(scope: CoroutineScope): Pair<Searched, Searched> {
    // Both asks start before either await, so the two searches run concurrently, not back to back.
    val week = scope.async { PullStore.readAsk(search, queries.changedAfter(newest)) }
    val open = scope.async { PullStore.readAsk(search, queries.open()) }

    return week.await() to open.await()
  }
}
