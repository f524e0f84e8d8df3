package com.altatix.codereview.github.week

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Fans out one search per week in parallel, then lands each week's result into the entry's kept
 * history in list order.
 */
internal class OlderWeeksRead(
  private val weeks: List<Pair<Instant, Instant>>,
  private val store: PullStore,
  private val queries: PullStore.Queries,
  private val search: (String) -> Searched,
  private val entry: PullStore.Entry,
  private val key: HistoryKey,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Each week pair carries its end first and its start second.
    val asked = weeks.map { (end, start) ->
      start to scope.async {
        // The upper bound stops a second short: an end of 00:00:00 asks until 23:59:59.
        PullStore.readAsk(search, queries.changedBetween(start, end.minusSeconds(1)))
      }
    }
    store.asks.addAndGet(asked.size.toLong())
    for ((start, found) in asked) {
      // Results land in list order, whichever search finishes first; kept must already be
      // non-null.
      store.land(entry, key, entry.kept!!.with(found.await(), start))
    }
  }
}
