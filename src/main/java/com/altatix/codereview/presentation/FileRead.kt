/*
 * Wraps a read of one file's diff as a suspend function of a coroutine scope, so it can be run
 * later and yields PresentationService.read's result for the given base, head and change.
 */
package com.altatix.codereview.presentation

import com.altatix.client.response.FileChange
import kotlinx.coroutines.CoroutineScope

internal class FileRead(
    private val service: PresentationService,
    private val base: String,
    private val head: String,
    private val change: FileChange,
) : suspend (CoroutineScope) -> PresentationService.Read {
    override suspend fun invoke(scope: CoroutineScope): PresentationService.Read = service.read(base, head, change)
}
