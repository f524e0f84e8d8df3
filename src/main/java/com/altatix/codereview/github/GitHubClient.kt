package com.altatix.codereview.github

import com.altatix.cache.RevalidatingCache
import com.altatix.client.Json
import com.altatix.codereview.CodeReviewException
import com.altatix.jackson.mapElements
import tools.jackson.databind.JsonNode
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

// A node's text: empty when missing or null, the value of a string node, otherwise its JSON form.
internal fun JsonNode.str(): String = if (isMissingNode || isNull) "" else if (isString) asString() else toString()

/**
 * The server's view of GitHub: the REST and GraphQL calls a review is made over.
 *
 * The same class serves github.com and any GitHub Enterprise Server host, which
 * only means a different [apiBase].
 */
class GitHubClient(
    private val apiBase: String,
    private val token: String,
    private val http: HttpClient = DEFAULT_HTTP,
    /** Who we signed in as. Only used to word the refusal of an organization that has not approved the app. */
    private val signIn: GitHubSignIn? = null,
) {
    /** A pull request, reduced to what the review view needs. */
    data class Pull(
        val number: Int,
        val title: String,
        val url: String,
        /** open, merged, or closed. */
        val state: String,
        val draft: Boolean,
        val author: String?,
        val baseRef: String,
        val baseSha: String,
        val headRef: String,
        val headSha: String,
        /** null when GitHub names no head repository. */
        val headRepo: String?,
        val createdAt: String? = null,
        val updatedAt: String? = null,
        val labels: List<Label> = emptyList(),
        val requestedReviewers: List<String> = emptyList(),
        /** The author's description, verbatim. */
        val body: String = "",
    )

    /** A label, with its colour exactly as GitHub gives it. */
    data class Label(val name: String, val color: String)

    /** One inline comment to pin to a position in the diff. */
    data class ReviewComment(
        val path: String,
        val line: Int,
        /** RIGHT for added or context lines, LEFT for removed ones. */
        val side: String,
        val startLine: Int? = null,
        val body: String,
    )

    /** Who the token resolves to. */
    fun login(): String = get("/user").path("login").str()

    /** A page of one repository's pull requests; see [PullRequestQuery] for what narrows it. */
    fun pulls(
        repo: GitHubRepo,
        query: PullRequestQuery = PullRequestQuery(),
        etag: String? = null,
    ): RevalidatingCache.Answer<List<Pull>> {
        /**
         * The If-None-Match header is sent only when an ETag is known, so the first request is
         * always unconditional.
         */
        val conditional = if (etag != null) mapOf("If-None-Match" to etag) else emptyMap()
        val response = exchange("GET", "/repos/${repo.slug}/pulls?${query.toQueryString()}", null, conditional)
        /**
         * Freshness is read before the 304 check so that both Changed and Unchanged answers carry
         * it.
         */
        val freshness = freshness(response.headers().firstValue("Cache-Control").orElse(null))
        /**
         * Checked before read(), which would turn a 304 into an error because only 2xx statuses
         * pass. The Unchanged answer still carries the freshness from this response.
         */
        if (response.statusCode() == 304) return RevalidatingCache.Answer.Unchanged(freshness)
        val pulls = read(response).mapElements(::pull)
        /**
         * A blank ETag counts as none, so no later request is sent with an empty If-None-Match.
         */
        val tag = response.headers().firstValue("ETag").orElse(null)?.takeIf { it.isNotBlank() }
        return RevalidatingCache.Answer.Changed(pulls, tag, freshness)
    }

    /** One pull request's state. */
    fun pull(
        repo: GitHubRepo,
        number: Int,
    ): Pull = pull(get("/repos/${repo.slug}/pulls/$number"))

    /**
     * Runs a GraphQL query. The whole response comes back when it carries data;
     * otherwise GitHub's errors are turned into an exception.
     */
    fun graphql(
        query: String,
        variables: Map<String, Any?>,
    ): JsonNode {
        // The GraphQL call passes its own url, so the null path is never joined onto apiBase.
        val node = read(exchange("POST", path = null, body = Json.write(mapOf("query" to query, "variables" to variables)), url = graphqlUrl))
        val data = node.path("data")
        // When data is present, the whole node is returned even if errors also came with it, so
        // callers can use partial results.
        if (!data.isMissingNode && !data.isNull) return node
        val errors = node.path("errors")
        // Rate limiting gets its own code and status, apart from a refused query.
        if (errors.any { it.path("type").str() == "RATE_LIMITED" }) {
            // Rate limiting maps to 429, so it can be told apart from a refused query, which maps
            // to 502.
            throw CodeReviewException("GITHUB_RATE_LIMITED", "GitHub's rate limit for this account is spent for now. Try again in a while.", 429)
        }
        val message =
            errors
                .mapNotNull { it.path("message").str().takeIf(String::isNotBlank) }
                .joinToString("; ")
        // The message is built from the non-blank error messages, joined with "; ". If there are
        // none, only the plain refusal is given.
        throw CodeReviewException("GITHUB_ERROR", "GitHub refused the query" + (if (message.isNotBlank()) ": $message" else ""), 502)
    }

    /**
     * The whole review in one write: the verdict, the top-level note, and every
     * inline comment. Returns the review's page.
     */
    fun review(
        repo: GitHubRepo,
        number: Int,
        commitId: String,
        event: String,
        body: String,
        comments: List<ReviewComment>,
    ): String {
        val payload =
            buildMap<String, Any?> {
                put("commit_id", commitId)
                put("event", event)
                // A blank note is left out rather than sent as an empty body.
                if (body.isNotBlank()) put("body", body)
                put(
                    "comments",
                    comments.map { c ->
                        buildMap<String, Any?> {
                            put("path", c.path)
                            put("line", c.line)
                            put("side", c.side)
                            // A start line is sent only when it lies strictly above the end line.
                            // An equal or later start gives a single-line comment, and both ends
                            // share one side.
                            if (c.startLine != null && c.startLine < c.line) {
                                put("start_line", c.startLine)
                                put("start_side", c.side)
                            }
                            put("body", c.body)
                        }
                    },
                )
            }
        val node = send("POST", "/repos/${repo.slug}/pulls/$number/reviews", Json.write(payload))
        val url = node.path("html_url").str()
        if (url.isNotBlank()) return url
        // Used only when GitHub's answer has no page URL. The "api." prefix is stripped from the
        // host, so an api.github.com base gives a github.com page. An Enterprise host is kept as
        // it is.
        return "https://${URI(apiBase).host.removePrefix("api.")}/${repo.slug}/pull/$number"
    }

    /** Opens a pull request from [head] into [base]. */
    fun createPull(
        repo: GitHubRepo,
        title: String,
        body: String,
        head: String,
        base: String,
        draft: Boolean,
    ): Pull {
        val path = "/repos/${repo.slug}/pulls"
        return pull(send("POST", path, Json.write(mapOf("title" to title, "body" to body, "head" to head, "base" to base, "draft" to draft))))
    }

    internal fun pull(n: JsonNode) =
        Pull(
            number = n.path("number").asInt(),
            title = n.path("title").str(),
            url = n.path("html_url").str(),
            // A merge shows as closed with merged_at set. The flow needs to know which.
            state = if (n.path("merged_at").let { !it.isMissingNode && !it.isNull }) "merged" else n.path("state").str(),
            draft = n.path("draft").asBoolean(false),
            author = n.path("user").path("login").str().takeIf { it.isNotBlank() },
            baseRef = n.path("base").path("ref").str(),
            baseSha = n.path("base").path("sha").str(),
            headRef = n.path("head").path("ref").str(),
            headSha = n.path("head").path("sha").str(),
            headRepo =
                n
                    .path("head")
                    .path("repo")
                    .path("full_name")
                    .str()
                    .takeIf { it.isNotBlank() },
            createdAt = n.path("created_at").str().takeIf { it.isNotBlank() },
            updatedAt = n.path("updated_at").str().takeIf { it.isNotBlank() },
            labels =
                n.path("labels").mapNotNull { l ->
                    l.path("name").str().takeIf { it.isNotBlank() }?.let { Label(it, l.path("color").str()) }
                },
            requestedReviewers =
                n
                    .path("requested_reviewers")
                    .mapNotNull { it.path("login").str().takeIf(String::isNotBlank) },
            body = n.path("body").str(),
        )

    private fun get(path: String): JsonNode = send("GET", path, null)

    private fun send(
        method: String,
        path: String?,
        body: String?,
    ): JsonNode = read(exchange(method, path, body))

    /** The GraphQL endpoint: beside the API root, or above /v3 on an Enterprise host. */
    private val graphqlUrl: String = if (apiBase.endsWith("/api/v3")) apiBase.removeSuffix("/v3") + "/graphql" else "$apiBase/graphql"

    private fun exchange(
        method: String,
        path: String?,
        body: String?,
        conditional: Map<String, String> = emptyMap(),
        url: String = apiBase + path,
    ): HttpResponse<String> {
        val builder =
            HttpRequest
                .newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .header("User-Agent", "wtfcode")
        // Content-Type is sent only when there is a body.
        if (body != null) builder.header("Content-Type", "application/json")
        // Conditional headers are added last, after the fixed ones.
        conditional.forEach { (name, value) -> builder.header(name, value) }
        val request =
            builder
                .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
                .build()
        return try {
            // Only transport failures are caught here. HTTP error statuses come back normally and
            // are handled by read().
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            // The exception's class name is shown, but its message is not.
            throw CodeReviewException("GITHUB_UNREACHABLE", "Could not reach GitHub (${e::class.simpleName}). Check the connection and try again.", 503)
        }
    }

    private fun read(response: HttpResponse<String>): JsonNode {
        // An empty or unparsable body becomes null instead of throwing, so the status alone
        // decides what happens next.
        val node = runCatching { Json.mapper.readTree(response.body().orEmpty()) }.getOrNull()
        // A 2xx answer with no usable body becomes an empty object, and reads on it give empty
        // strings.
        if (response.statusCode() in 200..299) return node ?: Json.mapper.readTree("{}")
        // Every non-2xx status is thrown here, with whatever JSON could be parsed.
        throw failure(response.statusCode(), node, signIn)
    }

    companion object {
        /** How long an answer stays fresh, read from a Cache-Control header. */
        fun freshness(cacheControl: String?): Duration {
            // With no header, the answer stays fresh for the default 60 s.
            cacheControl ?: return DEFAULT_FRESH
            val directives = cacheControl.split(',').map { it.trim().lowercase() }
            // Either directive means the answer is never fresh.
            if ("no-cache" in directives || "no-store" in directives) return Duration.ZERO
            // Only a directive starting with "max-age=" counts, so "s-maxage" is skipped, and so
            // is a value that is not a number. For example, "public, max-age=600" gives 600 s,
            // which is capped to 5 minutes. A negative value gives zero.
            val maxAge = directives.firstNotNullOfOrNull { it.removePrefix("max-age=").takeIf { rest -> rest != it }?.toLongOrNull() }
            return if (maxAge != null) Duration.ofSeconds(maxAge.coerceAtLeast(0)).coerceAtMost(MAX_FRESH) else DEFAULT_FRESH
        }

        /**
         * The one organization-access refusal that gets its own wording. It is
         * matched on GitHub's own sentence, because it arrives as text inside a
         * 403 rather than as a status of its own.
         */
        private val NOT_APPROVED = Regex("the `([^`]+)` organization has enabled OAuth App access restrictions")

        /** Freshness when the header names none. */
        val DEFAULT_FRESH: Duration = Duration.ofSeconds(60)

        /** The longest a max-age is trusted. */
        val MAX_FRESH: Duration = Duration.ofMinutes(5)

        /**
         * The 10 s limit here is for connecting. Each request also has its own 30 s limit.
         */
        private val DEFAULT_HTTP: HttpClient =
            HttpClient
                .newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()

        /**
         * Translate a GitHub refusal. The wording is ours; GitHub's own message
         * and error details are kept in it.
         */
        fun failure(
            status: Int,
            node: JsonNode?,
            signIn: GitHubSignIn? = null,
        ): CodeReviewException {
            val message = node?.path("message")?.str().orEmpty()

            // This check comes before the status switch, so a matching message wins whatever the
            // status is.
            NOT_APPROVED.find(message)?.let { hit ->
                val org = hit.groupValues[1]
                // The sign-in's own wording is preferred. The generic text is used when there is
                // no sign-in or it gives null.
                val said =
                    signIn?.notApproved(org)
                        ?: "The $org organization lets only apps it approved read its repositories, and it has not approved this GitHub sign-in's app. Ask an owner of $org to approve it, then try again."
                return CodeReviewException("GITHUB_APP_NOT_APPROVED", said, 403)
            }

            // Errors is a list of strings in some shapes and objects in others.
            val details = node?.path("errors")?.mapNotNull { e -> if (e.isString) e.str().takeIf(String::isNotBlank) else e.path("message").str().takeIf(String::isNotBlank) } ?: emptyList()

            // GitHub's message comes first, then the details, joined with ": ". The result is cut
            // to 400 characters.
            val said = (listOf(message) + details).filter(String::isNotBlank).joinToString(": ").take(400)

            return when (status) {
                // For 401, GitHub's own text is dropped; only the sign-in advice is shown.
                401 -> CodeReviewException("GITHUB_AUTH", "GitHub refused the sign-in: it may have expired or been revoked. Sign in to GitHub again (Settings → GitHub).", 401)
                403 ->
                    CodeReviewException(
                        "GITHUB_FORBIDDEN",
                        "GitHub refused: " + (
                            said.ifBlank {
                                "the account lacks permission"
                            }
                        ) +
                            ". The account needs access to this repository's pull requests (and contents, to push).",
                        403,
                    )
                404 -> CodeReviewException("GITHUB_NOT_FOUND", "GitHub did not find it. The repository may be private to this token, or the pull request does not exist.", 404)
                422 -> CodeReviewException("GITHUB_REFUSED", "GitHub refused it: " + said.ifBlank { "unprocessable" }, 422)
                else -> CodeReviewException("GITHUB_ERROR", "GitHub answered ${status}" + (if (said.isNotBlank()) ": $said" else ""), 502)
            }
        }
    }
}
