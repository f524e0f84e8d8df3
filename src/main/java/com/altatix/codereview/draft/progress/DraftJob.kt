package com.altatix.codereview.draft.progress

import com.altatix.ai.ModelUse
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * One running draft and its progress.
 *
 * Writers update the fields here (atomic counters plus the live timeline and the log); readers
 * follow [changes].
 *
 * [version] is bumped through [touched] on every mutation (state transitions, counters, a live event,
 * a log line), so a reader can tell that something changed by comparing the last value of [changes]
 * it saw with the current one.
 */
class DraftJob(
  val scope: List<String> = emptyList(),
) {
  val id: String = UUID.randomUUID().toString()

  private val version = MutableStateFlow(0L) // bumped on every change

  val changes: StateFlow<Long> = version.asStateFlow()
  private val parts = AtomicInteger(1) // batches of this draft
  private val partsDone = AtomicInteger(0) // batches that have finished
  private val written = AtomicInteger(0) // characters the model has turned out so far
  private val readAround = AtomicInteger(0) // context reads the review has made
  val startedAt: Long = System.currentTimeMillis()
  val calls = AtomicInteger(0)
  val inputTokens = AtomicLong(0)
  val outputTokens = AtomicLong(0)
  val modelMillis = AtomicLong(0)
  val live = DraftLive { touched() }
  val log = DraftLog { touched() }

  @Volatile
  var work: Job? = null

  /** What the review is doing right now, in plain words. */
  @Volatile
  var activity: String = "Reading the cases, threads and diff"
    set(value) {
      field = value
      touched()
    }

  @Volatile
  var error: String? = null
    set(value) {
      field = value
      touched()
    }

  @Volatile
  var done = false
    set(value) {
      field = value
      touched()
    }
  val batches get() = parts.get()
  val finished get() = partsDone.get()
  val progress get() = written.get()
  val reads get() = readAround.get()

  /** Bumps [version] so that readers of [changes] see the update. */
  internal fun touched() {
    version.update { it + 1 }
  }

  fun parts(count: Int) {
    parts.set(count)
    touched()
  }

  fun partDone() {
    partsDone.incrementAndGet()
    touched()
  }

  fun wrote(characters: Int) {
    written.addAndGet(characters)
    touched()
  }

  fun read() {
    readAround.incrementAndGet()
    touched()
  }

  @Volatile
  var finishedAt: Long? = null
    set(value) {
      field = value
      touched()
    }

  val cancelled get() = work?.isCancelled == true

  fun cancel() {
    work?.cancel()
  }

  fun count(use: ModelUse) {
    calls.incrementAndGet()
    inputTokens.addAndGet(use.inputTokens)
    outputTokens.addAndGet(use.outputTokens)
    modelMillis.addAndGet(use.millis)
    touched()
  }
}
