/*
 * Suspends without blocking a thread; zero or negative millis return at once.
 */
package com.altatix.codereview.github

import kotlinx.coroutines.delay

internal class GitHubLoginDelay : suspend (Long) -> Unit {
    override suspend fun invoke(millis: Long) {
        delay(millis)
    }
}
