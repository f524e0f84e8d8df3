package com.altatix.codereview.github.week

/** Clock source reading [System.nanoTime]. */
internal object NanoClock : () -> Long {
  /**
   * Only differences between readings mean anything; the value is not wall time.
   */
  override fun invoke(): Long = System.nanoTime()
}
