/*
 * Wraps GitHubHost.synced as a callback that takes no arguments.
 */
package com.altatix.codereview

import com.altatix.codereview.github.GitHubHost

/** Reference to [GitHubHost.synced]. */
internal class MarkHostSynced(
    private val receiver: GitHubHost,
) : () -> Unit {
    override fun invoke() {
        // Any exception from synced reaches the caller.
        receiver.synced()
    }
}
