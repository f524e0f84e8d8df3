package com.altatix.codereview.github.week

/** Creates a fresh history entry on demand. */
internal class NewEntry : suspend () -> PullStore.Entry {
  /**
   * Each call builds a new Entry; none is shared between callers.
   */
  override suspend fun invoke(): PullStore.Entry = PullStore.Entry()
}
