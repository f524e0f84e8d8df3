package com.altatix.codereview.github

import com.altatix.client.Json
import com.altatix.client.response.GitHubLoginResponse
import com.altatix.codereview.CodeReviewException
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * Sign in with GitHub by its device flow: the user enters a code on GitHub while this polls for
 * the token, which is then saved to [tokens]. Needs the app's OAuth [clientId]; without one,
 * sign-in is not [available].
 */
class GitHubLogin(
    private val tokens: GitHubTokens,
    val clientId: String?,
    /** The base of the sign-in pages for a host: `https://<host>` unless `WTFCODE_GITHUB_LOGIN` names another. */
    private val pages: (String) -> String = { host -> System.getenv("WTFCODE_GITHUB_LOGIN")?.trim()?.trimEnd('/')?.ifBlank { null } ?: "https://$host" },
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
    /** The pause between polls. */
    private val pause: suspend (Long) -> Unit = GitHubLoginDelay(),
) {
    /** Whether this app can sign in with GitHub at all. */
    val available: Boolean get() = clientId != null

    // Before any sign-in, the state is idle.
    private val state = MutableStateFlow(GitHubLoginResponse(IDLE))
    // SupervisorJob keeps one failed poll from cancelling the scope for later sign-ins. IO suits
    // the blocking HTTP calls.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var polling: Job? = null

    /** The sign-in state, as it changes. */
    val states: StateFlow<GitHubLoginResponse> = state

    /**
     * Starts signing in to [host]: asks GitHub for a code the user enters at its verification
     * page, then polls until the user approves. [onSignedIn] runs once the token is saved.
     */
    @Synchronized
    fun start(host: String, onSignedIn: () -> Unit): GitHubLoginResponse {
        // The request is refused with 409 when no client id is configured.
        val id = clientId ?: throw CodeReviewException(
            "GITHUB_LOGIN_UNAVAILABLE",
            "Sign-in with GitHub is not set up in this app. Use a token from the environment or the GitHub CLI.",
            409,
        )
        // Any earlier poll is stopped and the state reset to idle before a new code is requested.
        // If the request below throws, the state stays idle.
        cancel()
        val code = post("${pages(host)}/login/device/code", mapOf("client_id" to id, "scope" to SCOPES))
        // An error can come back inside a 2xx JSON answer. Its description is shown, or the bare
        // error code when the description is blank.
        code.path("error").str().ifBlank { null }?.let {
            throw CodeReviewException("GITHUB_LOGIN_FAILED", "GitHub refused to start the sign-in: ${code.path("error_description").str().ifBlank { it }}", 502)
        }
        val waiting = GitHubLoginResponse(
            state = WAITING,
            host = host,
            userCode = code.path("user_code").str(),
            verificationUri = code.path("verification_uri").str(),
            expiresAt = System.currentTimeMillis() + code.path("expires_in").asLong(900) * 1000,
        )
        state.value = waiting
        // Start holds the lock until it returns, and the check below takes the same lock. So
        // polling is already assigned when the poll's result is compared, even if polling ended at
        // once.
        polling = scope.launch {
            // A missing interval counts as 5 seconds.
            val result = poll(host, id, code.path("device_code").str(), code.path("interval").asLong(5), waiting, onSignedIn)
            // A sign-in cancelled or started anew meanwhile keeps the state it set.
            synchronized(this@GitHubLogin) { if (polling === coroutineContext[Job]) state.value = result }
        }
        return waiting
    }

    /** The sign-in state now. */
    fun status(): GitHubLoginResponse = state.value

    /** Stops a sign-in under way. */
    @Synchronized
    fun cancel(): GitHubLoginResponse {
        // Clearing polling makes a cancelled poll's final state write a no-op.
        polling?.cancel()
        polling = null
        state.value = GitHubLoginResponse(IDLE)
        return state.value
    }

    /** Polls for the token every [interval] seconds until GitHub grants, refuses or expires the code. */
    private suspend fun poll(
        host: String,
        id: String,
        device: String,
        interval: Long,
        waiting: GitHubLoginResponse,
        onSignedIn: () -> Unit,
    ): GitHubLoginResponse {
        var every = interval
        while (true) {
            pause(every * 1000)
            // Expiry is checked after each pause, before asking again. A missing expiresAt counts
            // as 0, which is already past.
            if (System.currentTimeMillis() > (waiting.expiresAt ?: 0)) return waiting.copy(state = "expired", message = "The code expired. Start again.")
            val answer = try {
                // runInterruptible lets cancel() interrupt the blocking send.
                runInterruptible {
                    post("${pages(host)}/login/oauth/access_token", mapOf("client_id" to id, "device_code" to device, "grant_type" to GRANT))
                }
            } catch (e: CodeReviewException) {
                // A network or HTTP failure ends the sign-in as failed rather than retrying.
                return waiting.copy(state = "failed", message = e.message)
            }
            val token = answer.path("access_token").str()
            if (token.isNotBlank()) {
                // The token is saved before onSignedIn runs.
                tokens.save(host, token)
                onSignedIn()
                return GitHubLoginResponse("signed-in", host)
            }
            // authorization_pending keeps the same interval. slow_down takes the interval GitHub
            // sends, or adds 5 seconds, e.g. 5 becomes 10.
            when (val error = answer.path("error").str()) {
                "authorization_pending" -> {}
                "slow_down" -> every = answer.path("interval").asLong(every + 5)
                "expired_token" -> return waiting.copy(state = "expired", message = "The code expired. Start again.")
                "access_denied" -> return waiting.copy(state = "denied", message = "The sign-in was refused on GitHub.")
                else -> return waiting.copy(state = "failed", message = answer.path("error_description").str().ifBlank { "GitHub answered $error." })
            }
        }
    }

    /** Posts a form to GitHub's sign-in pages and reads the JSON answer. */
    private fun post(url: String, form: Map<String, String>): JsonNode {
        // Only the values are URL-encoded; the keys are fixed ASCII names.
        val body = form.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, Charsets.UTF_8) }
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "application/json")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            // HttpTimeoutException is an IOException, so the 30-second request timeout also ends
            // up as 503.
            throw CodeReviewException("GITHUB_UNREACHABLE", "Could not reach GitHub (${e::class.simpleName}). Check the connection and try again.", 503)
        }
        // A body that is not JSON gives null, which is treated as a failure below.
        val node = runCatching { Json.mapper.readTree(response.body().orEmpty()) }.getOrNull()
        // Only a 2xx answer whose body is a JSON object is returned.
        if (response.statusCode() in 200..299 && node != null && node.isObject) return node
        // The message reads e.g. "GitHub's sign-in answered 404." or ends with ": " and the error
        // description.
        throw CodeReviewException("GITHUB_LOGIN_FAILED", "GitHub's sign-in answered ${response.statusCode()}" + (node?.path("error_description")?.str()?.ifBlank { null }?.let { ": $it" } ?: "."), 502)
    }

    companion object {
        /** The app's GitHub OAuth client id, from `WTFCODE_GITHUB_CLIENT_ID`; null when it has none. */
        fun clientId(): String? = System.getenv("WTFCODE_GITHUB_CLIENT_ID")?.trim()?.ifBlank { null }

        /** Reading private pull requests, posting reviews and pushing need the repo scope. */
        private const val SCOPES = "repo"
        /**
         * This is the standard OAuth device-code grant type.
         */
        private const val GRANT = "urn:ietf:params:oauth:grant-type:device_code"
        private const val IDLE = "idle"
        private const val WAITING = "waiting"
    }
}
