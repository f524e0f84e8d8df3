package com.altatix.codereview.context

import com.altatix.codereview.diff.FileDiff

/**
 * Contributes one section of reviewer context per PR. A provider that has nothing to say returns
 * null.
 */
interface ContextProvider {
    /** Stable identifier. */
    val id: String

    fun provide(files: List<FileDiff>, symbols: List<ChangedSymbol>): ContextSection?
}
