/*
 * Each changed file from range.review.changedFiles becomes a FileRead built with the same service,
 * base and head. The class is itself a suspend function of a CoroutineScope, so the caller passes
 * the scope that owns each child read.
 */
package com.altatix.codereview.presentation

import com.altatix.codereview.diff.ResolvedRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/** Reads every changed file of the range concurrently, each read running on the FILES context. */
internal class FileReads(
    private val range: ResolvedRange,
    private val service: PresentationService,
    private val base: String,
    private val head: String,
) : suspend (CoroutineScope) -> List<PresentationService.Read> {
    /**
     * All async calls start before any is awaited, so the reads overlap; awaitAll returns results
     * in changedFiles order and throws if any read fails.
     */
    override suspend fun invoke(scope: CoroutineScope): List<PresentationService.Read> =
        range.review.changedFiles
            .map { change ->
                scope.async {
                    withContext(
                        PresentationService.FILES,
                        FileRead(service, base, head, change),
                    )
                }
            }
            .awaitAll()
}
