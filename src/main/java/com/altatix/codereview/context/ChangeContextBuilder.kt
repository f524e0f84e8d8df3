package com.altatix.codereview.context

import com.altatix.codereview.diff.FileDiff
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.TestFinder

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Orchestrates the context pass: extracts the changed symbols, then runs every
 * provider concurrently with a per-provider timeout, so one wedged source can't
 * hold up the whole build.
 */
class ChangeContextBuilder(
    private val symbols: ChangedSymbols,
    private val providers: List<ContextProvider>,
    private val timeoutMillis: Long = 5_000L,
) {
    suspend fun build(files: List<FileDiff>): ChangeContext = coroutineScope {
        val started = System.nanoTime()

        // A failed extraction yields no changed symbols.
        val changed = quietly { runInterruptible(Dispatchers.IO) { symbols.of(files) } } ?: emptyList()

        // runInterruptible lets a fired deadline interrupt the blocking provider call.
        val sections = providers
            .map { provider ->
                async {
                    quietly { withTimeoutOrNull(timeoutMillis) { runInterruptible(Dispatchers.IO) { provider.provide(files, changed) } } }
                }
            }
            .awaitAll()
            .filterNotNull()

        ChangeContext(changed, sections, (System.nanoTime() - started) / 1_000_000)
    }

    /** Returns null when the block fails; cancellation is rethrown. */
    private suspend fun <T> quietly(block: suspend () -> T): T? =
        try {
            block()
        } catch (expected: CancellationException) {
            throw expected
        } catch (expected: Exception) {
            null
        }

    companion object {
        /** Wires the default provider set onto one symbol set for the given workspace. */
        fun of(workspace: CodeIndex): ChangeContextBuilder {
            val symbols = ChangedSymbols(workspace)
            return ChangeContextBuilder(
                symbols = symbols,
                providers = listOf(
                    DeclarationsProvider(),
                    CallersProvider(workspace),
                    TestsProvider(TestFinder(workspace)),
                ),
            )
        }
    }
}
