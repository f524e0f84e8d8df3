package com.altatix.codereview.github.week

/** Reference to [PullStore.invalidateAll] on the given store. */
internal class PullStoreClear(private val store: PullStore) : () -> Unit {
  /**
   * Delegates each call to invalidateAll, which takes no key to narrow it.
   */
  override fun invoke() {
    store.invalidateAll()
  }
}
