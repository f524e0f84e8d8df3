package com.altatix.codereview.draft.progress

import com.altatix.client.response.DraftLogLine
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The verbose log of one review: every line it prints, kept in order and numbered so it can be paged
 * through. Writes and reads may come from different threads, hence the lock around the list.
 */
class DraftLog(private val onAdd: () -> Unit = {}) {
  private val lock = ReentrantLock()
  private val lines = ArrayList<DraftLogLine>()
  private var full = false

  fun add(kind: String, text: String, part: Int? = null, file: String? = null, line: Int? = null, tag: String? = null) {
    var added = true
    lock.withLock {
      if (full) {
        added = false
        return@withLock
      }
      if (lines.size >= MAX_LINES) {
        full = true
        lines += DraftLogLine(
          seq = lines.size + 1,
          at = System.currentTimeMillis(),
          part = null,
          kind = "info",
          text = "The log keeps $MAX_LINES lines; what the review does after this is not shown here.",
        )
        return@withLock
      }
      lines += DraftLogLine(lines.size + 1, System.currentTimeMillis(), part, kind, text, file, line, tag)
    }
    if (added) {
      onAdd()
    }
  }

  fun stream(part: Int?, kind: String = "say"): LogStream = LogStream { text -> add(kind, text, part) }

  fun all(): List<DraftLogLine> = lock.withLock { lines.toList() }

  fun after(seq: Int): List<DraftLogLine> = lock.withLock {
    if (seq >= lines.size) {
      emptyList()
    } else {
      lines.subList(seq.coerceAtLeast(0), lines.size).toList()
    }
  }

  private companion object {
    const val MAX_LINES = 20000
  }
}
