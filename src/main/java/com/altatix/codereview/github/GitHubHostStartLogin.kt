/*
 * Picks a host and starts a login there, with a callback that clears stored logins.
 */
package com.altatix.codereview.github

import com.altatix.client.response.GitHubLoginResponse
import kotlinx.coroutines.CoroutineScope

internal class GitHubHostStartLogin(
    private val hostname: String?,
    private val gitHub: GitHubHost,
) : suspend (CoroutineScope) -> GitHubLoginResponse {
    override suspend fun invoke(scope: CoroutineScope): GitHubLoginResponse {
        // An invalid name, such as a blank one or one with a slash, falls back to the repository
        // host, then github.com.
        val host = hostname?.trim()?.lowercase()?.takeIf { it.matches(Regex("[a-z0-9.-]+")) }
            ?: gitHub.connection()?.repo?.host
            ?: "github.com"
        return gitHub.login.start(host) { gitHub.logins.clear() }
    }
}
