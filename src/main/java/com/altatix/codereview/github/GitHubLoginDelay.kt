package com.altatix.codereview.github

import kotlinx.coroutines.delay

internal class GitHubLoginClosure3 : suspend (Long) -> Unit {
    override suspend fun invoke(millis: Long) {
        delay(millis)
    }
}
