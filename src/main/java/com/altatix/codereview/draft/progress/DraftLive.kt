package com.altatix.codereview.draft.progress

import com.altatix.client.response.DraftLiveEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The live timeline of one review while it runs, handed out event by event.
 *
 * Thread safety comes from a [java.util.concurrent.CopyOnWriteArrayList] on the way in and
 * stateless reads on the way out; every added event calls [onAdd].
 */
class DraftLive(private val onAdd: () -> Unit = {}) {
  private val events = CopyOnWriteArrayList<DraftLiveEvent>()
  private val next = AtomicInteger(0) // sequence number of the last event

  /**
   * Appends one event (numbered by [DraftLiveEvent.seq]) and calls [onAdd], unless capped.
   * Long fields are cut.
   */
  fun add(
    kind: String,
    title: String,
    chapter: String? = null,
    summary: String? = null,
    file: String? = null,
    line: Int? = null,
    endLine: Int? = null,
    side: String? = null,
    detail: String? = null,
    stats: List<String> = emptyList(),
  ) {
    if (events.size >= MAX_EVENTS) return
    events.add(
      DraftLiveEvent(
        seq = next.incrementAndGet(),
        kind = kind,
        title = title.take(MAX_TITLE),
        chapter = chapter,
        text = summary?.take(MAX_TEXT),
        file = file,
        line = line,
        endLine = endLine,
        side = side,
        tag = detail,
        items = stats.take(MAX_ITEMS).map { it.take(MAX_TITLE) },
      ),
    )
    onAdd()
  }

  fun all(): List<DraftLiveEvent> = events.sortedBy { it.seq }

  /** The events whose seq is greater than [seq], oldest first. */
  fun after(seq: Int): List<DraftLiveEvent> = events.filter { it.seq > seq }.sortedBy { it.seq }

  private companion object {
    const val MAX_EVENTS = 600
    const val MAX_TITLE = 200
    const val MAX_TEXT = 1200
    const val MAX_ITEMS = 12
  }
}
