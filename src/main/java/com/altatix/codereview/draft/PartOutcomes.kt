package com.altatix.codereview.draft

import com.altatix.codereview.draft.input.DraftPart
import com.altatix.codereview.draft.write.WrittenPart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.CancellationException

// Fans the do-write across every part concurrently (bounded by the semaphore).
// Each part yields its Result independently, so one failure never aborts a sibling.
// The awaitAll list preserves input order.
internal class PartOutcomes(
    private val parts: List<DraftPart>,
    private val limit: Semaphore,
    private val write: suspend (DraftPart) -> WrittenPart,
) : suspend (CoroutineScope) -> List<Result<WrittenPart>> {
    override suspend fun invoke(scope: CoroutineScope): List<Result<WrittenPart>> =
        parts
            .map { part ->
                scope.async {
                    // Exceptions are captured as a failed Result instead of propagating.
                    // Cancellation is rethrown (not swallowed) so structured concurrency
                    // still tears the fan-out down cleanly.
                    try {
                        // The permit is held only for the write itself, so the semaphore caps how
                        // many parts are written at once.
                        Result.success(limit.withPermit { write(part) })
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The caller must check each Result, since failures arrive here and are
                        // never thrown.
                        Result.failure(e)
                    }
                }
            }
            .awaitAll()
}
