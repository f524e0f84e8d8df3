package com.altatix.codereview.draft

import com.altatix.codereview.store.DraftStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

// Runs a blocking store call on the IO dispatcher, interruptible on cancellation.
suspend fun <T> DraftStore.stored(call: DraftStore.() -> T): T = runInterruptible(Dispatchers.IO) { call(this@stored) }
