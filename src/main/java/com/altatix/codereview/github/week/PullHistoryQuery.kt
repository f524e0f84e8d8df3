package com.altatix.codereview.github.week

import com.altatix.codereview.github.GitHubClient
import com.altatix.codereview.github.GitHubRepo
import com.altatix.codereview.github.str
import java.time.Instant
import java.time.temporal.ChronoUnit
import tools.jackson.databind.JsonNode

/**
 * GraphQL fetch of pull-request *metadata* (not diffs). [changedAfter]/[open] and [changedBetween]
 * build the search strings; [search] pages through the results and [queries] hands out the
 * per-repo `PullStore.Queries`.
 */
object PullHistoryQuery {
    const val PAGE = 50

    // Upper bound on results collected across pages; hitting it yields `complete = false`.
    const val MAX_RESULTS = 1000

    /**
     * Only the first REVIEWS reviews per pull request are fetched, so later ones never reach
     * `reviews`; labels, review requests and closing issues are capped the same way in QUERY.
     */
    const val REVIEWS = 50

    private fun str(node: JsonNode) = node.str()

    val QUERY =
        """
        query(${'$'}q: String!, ${'$'}after: String) {
          search(query: ${'$'}q, type: ISSUE, first: $PAGE, after: ${'$'}after) {
            issueCount
            pageInfo { hasNextPage endCursor }
            nodes {
              ... on PullRequest {
                number title url state isDraft createdAt mergedAt closedAt additions deletions headRefName
                author { login __typename }
                mergeCommit { oid }
                milestone { title }
                labels(first: 20) { nodes { name } }
                closingIssuesReferences(first: 10) { nodes { number title } }
                reviewRequests(first: 20) { nodes { requestedReviewer { ... on User { login } ... on Bot { login } } } }
                reviews(first: $REVIEWS) { nodes { author { login } state submittedAt } }
                commits(last: 1) { nodes { commit { committedDate } } }
              }
            }
          }
        }
        """.trimIndent()

    // Search string for PRs updated within [from, until], truncated to whole seconds.
    fun changedBetween(repo: GitHubRepo, from: Instant, until: Instant): String {
        // Truncating keeps fractional seconds out of the qualifier; both ends of the range are
        // inclusive.
        val f = from.truncatedTo(ChronoUnit.SECONDS)
        val u = until.truncatedTo(ChronoUnit.SECONDS)
        return "repo:${repo.slug} is:pr updated:$f..$u"
    }

    fun changedAfter(repo: GitHubRepo, at: Instant): String =
        "repo:${repo.slug} is:pr updated:>=${at.truncatedTo(ChronoUnit.SECONDS)}"

    fun open(repo: GitHubRepo): String = "repo:${repo.slug} is:pr is:open"

    fun queries(repo: GitHubRepo): PullStore.Queries = RepoQueries(repo)

    // Paginate with `after`/endCursor, stopping at [MAX_RESULTS]. Complete means the search reported
    // no further page (or no cursor) and the issue count didn't exceed what was collected.
    @Suppress("NestedBlockDepth")
    fun search(
        client: GitHubClient,
        q: String,
    ): Searched {
        val found = mutableListOf<PullRecord>()
        var after: String? = null
        do {
            val search =
                client
                    .graphql(QUERY, mapOf("q" to q, "after" to after))
                    .path("data")
                    .path("search")
            // The page is parsed before the stop check, so the last page's nodes are kept.
            found += parsePage(search)
            val info = search.path("pageInfo")
            // A blank cursor becomes null and ends the loop; passing null back as `after` would
            // refetch the first page and duplicate records.
            after = str(info.path("endCursor")).takeIf { it.isNotBlank() }
            if (!info.path("hasNextPage").asBoolean(false) || after == null) {
                // A missing issueCount defaults to the collected size, so it counts as complete; a
                // larger count than collected (for example 1200 against 1000) marks the result
                // incomplete.
                return Searched(found, complete = search.path("issueCount").asInt(found.size) <= found.size)
            }
        } while (found.size < MAX_RESULTS)
        // Reached only after collecting at least MAX_RESULTS records while more pages remained,
        // which takes 20 full pages of 50.
        return Searched(found, complete = false)
    }

    fun parsePage(search: JsonNode): List<PullRecord> = search.path("nodes").mapNotNull(::parse)

    /**
     * Token-field extraction over whatever the GraphQL response carried. **No field here reads a
     * body / description.** Returns null when the number or creation date is missing.
     */
    fun parse(n: JsonNode): PullRecord? {
        // Search nodes that don't match the PullRequest fragment arrive as empty objects; a
        // missing or zero number drops them here.
        val number = n.path("number").asInt(0).takeIf { it > 0 } ?: return null
        val createdAt = instant(n.path("createdAt")) ?: return null
        return PullRecord(
            number = number,
            title = str(n.path("title")),
            url = str(n.path("url")),
            author = str(n.path("author").path("login")).ifBlank { null },
            bot = str(n.path("author").path("__typename")) == "Bot",
            // One wire state → three stored states: MERGED and CLOSED map to their own, anything else is "open".
            state = if (str(n.path("state")) == "MERGED") "merged" else if (str(n.path("state")) == "CLOSED") "closed" else "open",
            draft = n.path("isDraft").asBoolean(false),
            createdAt = createdAt,
            mergedAt = instant(n.path("mergedAt")),
            closedAt = instant(n.path("closedAt")),
            additions = n.path("additions").asInt(0),
            deletions = n.path("deletions").asInt(0),
            headRef = str(n.path("headRefName")),
            labels =
                n
                    .path("labels")
                    .path("nodes")
                    .mapNotNull { str(it.path("name")).ifBlank { null } },
            milestone = str(n.path("milestone").path("title")).ifBlank { null },
            closes =
                n.path("closingIssuesReferences").path("nodes").mapNotNull { i ->
                    val num = i.path("number").asInt(0).takeIf { it > 0 } ?: return@mapNotNull null
                    // Closing references with no positive number are dropped.
                    ClosedIssue(num, str(i.path("title")))
                },
            requested =
                n
                    .path("reviewRequests")
                    .path("nodes")
                    .mapNotNull { str(it.path("requestedReviewer").path("login")).ifBlank { null } },
            reviews =
                n.path("reviews").path("nodes").mapNotNull { r ->
                    val at = instant(r.path("submittedAt")) ?: return@mapNotNull null
                    // Reviews with no parseable submittedAt are skipped rather than given a
                    // placeholder time.
                    PullReview(str(r.path("author").path("login")).ifBlank { null }, str(r.path("state")), at)
                },
            // commits(last: 1) is the head commit.
            lastCommitAt = n.path("commits").path("nodes").firstOrNull()?.path("commit")?.path("committedDate")?.let(::instant),
            mergeCommit = str(n.path("mergeCommit").path("oid")).ifBlank { null },
        )
    }

    /**
     * Absent, blank or unparseable timestamps become null instead of throwing; for createdAt that
     * drops the whole record.
     */
    private fun instant(node: JsonNode): Instant? = str(node).ifBlank { null }?.let { runCatching { Instant.parse(it) }.getOrNull() }
}
