package com.altatix.codereview.github

import com.altatix.client.request.CreatePullRequestRequest
import com.altatix.client.response.GitHubLoginResponse
import com.altatix.client.response.GitHubStatusResponse
import com.altatix.client.response.PullRequestResponse
import com.altatix.client.response.github.GitHubWeekResponse

import java.time.LocalDate

import kotlinx.coroutines.flow.Flow

/**
 * Remote operations on the configured repository's pull requests (reads + PR creation).
 */
interface PullRequestHost {
    suspend fun github(): GitHubStatusResponse?

    // --- Sign in with GitHub.
    suspend fun startLogin(host: String? = null): GitHubLoginResponse?
    suspend fun loginStatus(): GitHubLoginResponse?

    /** Emits the sign-in state as it changes. */
    fun loginChanges(): Flow<GitHubLoginResponse>
    suspend fun cancelLogin(): GitHubLoginResponse?
    suspend fun logout(): GitHubStatusResponse?

    suspend fun pulls(query: PullRequestQuery = PullRequestQuery(), refresh: Boolean = false): List<PullRequestResponse>?
    suspend fun fetchPull(number: Int, repository: String? = null): PullRequestResponse?
    suspend fun createPull(request: CreatePullRequestRequest): PullRequestResponse?
    suspend fun pullDescription(number: Int, repository: String? = null): PullDescription?

    /**
     * Your activity over the `days`-day window ending `end`. `refresh` asks for a fresh copy
     * rather than a cached one. `repository` scopes it to one repo.
     */
    suspend fun week(end: LocalDate? = null, days: Int = 7, refresh: Boolean = false, repository: String? = null): GitHubWeekResponse?

    /** Emits when the account's stored PRs changed. */
    fun weekChanges(): Flow<Long>

    /** Records that the current context was fetched fresh (see [week]'s `refresh`). */
    fun synced()
}
