package com.altatix.codereview.github

import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.cache.MemoryPolicy
import com.altatix.cache.RevalidatingCache
import com.altatix.changes.ChangeManager
import com.altatix.client.request.CreatePullRequestRequest
import com.altatix.client.response.GitHubLoginResponse
import com.altatix.client.response.GitHubStatusResponse
import com.altatix.client.response.PullRequestLabelResponse
import com.altatix.client.response.PullRequestResponse
import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.diff.Hunks
import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.draft.Publication
import com.altatix.codereview.draft.ReviewPublisher
import com.altatix.codereview.draft.check.DraftChecker
import com.altatix.codereview.git.GitWriter
import com.altatix.codereview.github.week.CombinedHistory
import com.altatix.codereview.github.week.GitHubWeek
import com.altatix.codereview.github.week.HistoryKey
import com.altatix.codereview.github.week.MainLineMerges
import com.altatix.codereview.github.week.PullHistoryQuery
import com.altatix.codereview.github.week.PullStore
import com.altatix.codereview.github.week.RepositoryHistory
import com.altatix.codereview.store.DraftComment
import com.altatix.git.GitHistoryCache
import com.altatix.git.GitReads
import com.altatix.git.GitRepository
import com.altatix.git.GitScope
import com.altatix.git.GitScopes
import com.altatix.workspace.WorkspaceManager

import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/**
 * The [PullRequestHost] backed by GitHub.
 *
 * Each call opens the repository's [GitWriter] and closes it again when done.
 */
class GitHubHost(
    private val workspace: WorkspaceManager,
    private val review: ChangeManager,
    private val tokens: GitHubTokens,
    /** An override of the API base, so the client can be pointed at another server. */
    private val apiBase: ((GitHubRepo) -> String?)? = null,
    internal val login: GitHubLogin = GitHubLogin(tokens, GitHubLogin.clientId()),
    ticker: (() -> Long)? = null,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val scopes: GitScopes = GitScopes(),
    private val gitReads: GitReads = GitReads({ workspace.root }, WorkspaceFiles(workspace), scopes = scopes),
    histories: () -> GitHistoryCache? = { null },
) : PullRequestHost, ReviewPublisher {
    // Login names by token hash and host; emptied on logout.
    internal val logins = ConcurrentHashMap<String, String>()
    private val mainLines = MainLineMerges(histories)
    private val unsynced = AtomicBoolean(false)
    // A counter rather than a flag, so every sync is a new value that the week changes emit.
    private val syncs = MutableStateFlow(0L)

    /** The pull request lists, by API base, repository, token and query; kept by [PULL_LISTS]. */
    internal val pullLists = RevalidatingCache<PullListKey, List<GitHubClient.Pull>>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        PULL_LISTS,
        ticker,
    )

    /**
     * Each repository's pull request history for the week; kept on disk once [registerCaches]
     * is given a [DiskCache].
     */
    val histories = PullStore(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        ticker,
        clock,
    )

    /** The open folder's GitHub connection, or null when there is no folder or it has no GitHub remote. */
    internal fun connection(): Connection? =
        workspace.root?.let { connectionAt(it) }

    // Null when the folder is not in a Git repository or its remote is not on GitHub; the push
    // target's remote is used, else "origin".
    private fun connectionAt(folder: Path): Connection? =
        GitWriter.open(folder)?.use {
            val push = it.target()
            val remote = push?.remote ?: "origin"
            // The return leaves connectionAt from inside use, which still closes the writer.
            val repo = GitHubRepo.parse(it.remoteUrl(remote)) ?: return null
            Connection(repo, remote, tokens.resolve(repo.host))
        }

    private fun requireConnection(): Connection =
        connection() ?: throw CodeReviewException(
            "GITHUB_NO_REPOSITORY",
            "The open folder has no GitHub remote.",
        )

    /**
     * Each GitHub repository under the open folder. Parts that resolve to the same repository
     * collapse into the first of them.
     */
    private fun sources(): List<Source> {
        // With no folder open there are no sources, and callers turn that into
        // GITHUB_NO_REPOSITORY.
        val root = workspace.root ?: return emptyList()
        return scopes.scope(root)?.parts
            ?.mapNotNull { part -> connectionAt(part.folder)?.let { Source(part, it) } }
            ?.distinctBy { it.connection.repo.slug }
            .orEmpty()
    }

    /**
     * The repository a screen is working on: the one at [repository] (a part's path relative
     * to the open folder, empty for the folder itself), or - when no folder is named - the
     * first one under the open folder.
     */
    private fun source(repository: String?): Source =
        sources().let { all ->
            (if (repository != null) all.firstOrNull { it.part.dir == repository } else all.firstOrNull())
                ?: throw CodeReviewException(
                    "GITHUB_NO_REPOSITORY",
                    if (repository == null) "The open folder has no GitHub remote." else {
                        // An empty part path names the open folder itself.
                        val dir = repository.ifEmpty { "this folder" }
                        "No GitHub repository at $dir."
                    },
                )
        }

    // An override that returns null falls back to the repository's own API base.
    private fun api(repo: GitHubRepo): String = apiBase?.invoke(repo) ?: repo.apiBase

    private fun client(connection: Connection): GitHubClient {
        // A connection with no token for its host fails with 401 before any request is made.
        val token = connection.token ?: throw CodeReviewException(
            "GITHUB_NOT_CONNECTED",
            "Sign in to GitHub first (Settings → GitHub).",
            401,
        )
        return GitHubClient(
            api(connection.repo),
            token.value,
            signIn = GitHubSignIn.of(token, connection.repo.host, login.clientId),
        )
    }

    /**
     * Registers the pull request caches with [registry]. With a [disk], the week's histories
     * are also kept there.
     */
    fun registerCaches(registry: CacheRegistry, disk: DiskCache? = null) {
        registry.register(PULL_LISTS_NAME, pullLists)
        // Disk keeping is only set up when a disk cache is given.
        disk?.let { histories.keepOn(it.space(HISTORIES_DISK_NAME, PullStore.DISK_VERSION, PullStore.DISK)) }
        histories.register(registry, WEEKS_NAME)
    }

    /** Reads git and may call GitHub, so it runs interruptibly on the IO dispatcher. */
    override suspend fun github(): GitHubStatusResponse = runInterruptible(Dispatchers.IO) {
        val root = workspace.root
        // The repository a screen would work with: the first part that resolves to a GitHub
        // repository, else the open folder itself.
        val found = root?.let { open ->
            val folder = scopes.scope(open)?.parts
                ?.firstOrNull { connectionAt(it.folder) != null }?.folder
                ?: open
            GitWriter.open(folder)?.use {
                val push = it.target()
                val remote = push?.remote ?: "origin"
                remote to it.remoteUrl(remote)
            }
        }
        val repo = GitHubRepo.parse(found?.second)
        // Without a GitHub repository, fall back to the last-used host, then github.com.
        val host = repo?.host ?: tokens.savedHost() ?: "github.com"

        // The checks run in order, so the note names the first missing piece.
        val note = when {
            root == null -> "No folder is open."
            found == null -> "The open folder is not in a Git repository."
            found.second == null -> "The open folder's repository has no remote."
            repo == null -> "The remote ${found.first} is not on GitHub."
            else -> null
        }
        val connection = GitHubStatusResponse(
            configured = false,
            appAvailable = login.available,
            host = host,
            repository = repo?.slug,
            remote = found?.first,
            note = note,
        )

        // Tokens are looked up by host, so a status can report a sign-in even with no GitHub
        // repository.
        val token = tokens.resolve(host)
            ?: return@runInterruptible connection.copy(note = "Not signed in to GitHub.")
        try {
            // The key joins the token's hash with the host, so a new token or another host asks
            // for the login again and the token itself is not kept.
            val key = "${token.value.hashCode()}${host}"
            val name = logins[key] ?: run {
                // Without a repository, the host alone decides the API base; owner and name stay
                // empty.
                val base = apiBase?.invoke(repo ?: GitHubRepo(host, "", ""))
                    ?: GitHubRepo(host, "", "").apiBase
                val owner = GitHubClient(base, token.value).login()
                // When two calls race, both return whichever name was stored first.
                logins.putIfAbsent(key, owner) ?: owner
            }
            connection.copy(
                configured = repo != null,
                signedIn = true,
                name = name,
                source = token.source,
                saved = token.saved,
            )
        } catch (e: CodeReviewException) {
            // A token is configured but does not work - report that rather than failing the call.
            connection.copy(source = token.source, saved = token.saved, note = e.message)
        }
    }

    override suspend fun startLogin(host: String?): GitHubLoginResponse =
        withContext(Dispatchers.IO, GitHubHostStartLogin(host, this))

    override suspend fun loginStatus(): GitHubLoginResponse = runInterruptible(Dispatchers.IO) { login.status() }

    override fun loginChanges(): Flow<GitHubLoginResponse> = login.states

    override fun weekChanges(): Flow<Long> =
        combine(histories.changes, mainLines.changes, syncs, GitHubHostWeekChanges())

    override fun synced() {
        // The flag is set before the count moves, so a collector that reacts by asking for the
        // week finds it and refreshes.
        unsynced.set(true)
        syncs.update { it + 1 }
    }

    override suspend fun cancelLogin(): GitHubLoginResponse = withContext(Dispatchers.IO) { login.cancel() }

    override suspend fun logout(): GitHubStatusResponse = withContext(Dispatchers.IO) {
        // Sign-in is stopped before the token goes, then every cache tied to the old token is
        // emptied, so the final status reports signed out.
        login.cancel()
        tokens.remove()
        logins.clear()
        pullLists.invalidateAll()
        histories.invalidateAll()
        github()
    }

    override suspend fun pulls(query: PullRequestQuery, refresh: Boolean): List<PullRequestResponse> =
        withContext(Dispatchers.IO) {
            val sources = sources().ifEmpty { throw CodeReviewException("GITHUB_NO_REPOSITORY", "The open folder has no GitHub remote.") }
            val pulls = sources.flatMap { source ->
                val connection = source.connection
                val github = client(connection)
                // The token is non-null here, as client() has already refused a missing one; it is
                // part of the key, so different accounts never share a list.
                val key = PullListKey.of(api(connection.repo), connection.repo.slug, connection.token!!.value, query)
                val listed = pullLists.get(key, refresh, PullListFetch(github, connection, query))
                GitWriter.open(source.part.folder)!!.use { git ->
                    listed.map { pull -> pullResponse(pull, git, connection.remote, source) }
                }
            }
            // A single repository keeps GitHub's order; lists from several are merged and
            // re-sorted.
            if (sources.size < 2) pulls else ordered(pulls, query)
        }

    /**
     * Puts the pull requests of several repositories into the query's order. A sort other
     * than `created` or `updated` keeps them as listed.
     */
    private fun ordered(pulls: List<PullRequestResponse>, query: PullRequestQuery): List<PullRequestResponse> {
        // Times compare as text, and a missing one counts as empty, so it sorts first ascending
        // and last descending.
        val key: (PullRequestResponse) -> String = when (query.sort) {
            "created" -> { pull -> pull.createdAt.orEmpty() }
            "updated" -> { pull -> pull.updatedAt.orEmpty() }
            else -> return pulls
        }
        // Any direction other than "asc" sorts newest first.
        return if (query.direction == "asc") {
            pulls.sortedWith(AscendingByKey(key))
        } else {
            pulls.sortedWith(DescendingByKey(key))
        }
    }

    /**
     * The pull requests merged over [days] days ending at [end] (today when null), across the
     * repository at [repository] or, when none is named, every repository under the open folder.
     */
    override suspend fun week(end: LocalDate?, days: Int, refresh: Boolean, repository: String?): GitHubWeekResponse =
        withContext(Dispatchers.IO) {
            val zone = clock.zone
            val now = clock.instant()
            val today = GitHubWeek.today(now, zone)
            val ending = end ?: today
            // Checked before the range is used; 0, negative or too many days are refused.
            if (days !in 1..GitHubWeek.MAX_DAYS) throw CodeReviewException(
                "GITHUB_WEEK", "A range is 1 to 92 days.",
            )
            // The range has to end today or at most 366 days before it.
            if (ending > today || ending < today.minusDays(GitHubWeek.MAX_BACK_DAYS.toLong())) {
                throw CodeReviewException("GITHUB_WEEK", "A range ends today or up to a year before it.")
            }
            // A named repository asks that one only; otherwise every repository is asked.
            val sources = if (repository != null) listOf(source(repository)) else sources()
                .ifEmpty { throw CodeReviewException("GITHUB_NO_REPOSITORY", "The open folder has no GitHub remote.") }
            // A sync since the last week asks for a fresh one, as a refresh does.
            val ask = refresh || unsynced.getAndSet(false)
            // The start of the last seven days, and the oldest moment the range reaches.
            val newest = GitHubWeek.start(today, 7, zone).toInstant()
            val reach = GitHubWeek.reach(ending, days, zone)

            // Repositories are asked in parallel; one that fails fails the whole call.
            val looked = sources.map { source ->
                async(block = GitHubHostWeekPart(this@GitHubHost, source, newest, reach, ask))
            }.awaitAll()
            // Entries carry the slug, so one commit in two repositories is never confused.
            val here = looked.flatMapTo(HashSet()) { it.second }
            GitHubWeek.report(
                sources.joinToString(", ") { source -> source.connection.repo.slug },
                CombinedHistory.of(looked.map { it.first }), ending, days, now, zone,
            ) { pull -> pull.repository + "@" + pull.mergeCommit in here }
        }

    /**
     * One repository's part of the week: its pull request history, the merges on its
     * mainline, and the `slug@sha` merge commits this checkout holds.
     */
    internal suspend fun part(
        source: Source,
        newest: Instant,
        reach: Instant,
        ask: Boolean,
    ): Pair<RepositoryHistory, Set<String>> {
        val connection = source.connection
        val github = client(connection)
        val slug = connection.repo.slug
        val key = HistoryKey.of(api(connection.repo), slug, connection.token!!.value)
        val queries = PullHistoryQuery.queries(connection.repo)
        val history = histories.history(key, newest, reach, ask, queries) { q -> PullHistoryQuery.search(github, q) }
        val line = mainLines.merges(source.part.folder, slug, "https://${connection.repo.host}/$slug", reach)
        // The checkout reads block, so they run interruptibly; a folder that no longer opens
        // counts as holding none.
        val here = runInterruptible {
            GitWriter.open(source.part.folder)?.use { git ->
                history.pulls.mapNotNull { it.mergeCommit }
                    .filter { git.has(it) }
                    .mapTo(HashSet()) { slug + "@" + it }
            }.orEmpty()
        }
        // Without mainline merges, the history carries none and no starting point.
        return RepositoryHistory(slug, history, line?.merges.orEmpty(), line?.from) to here
    }

    /** Fetches the pull request into its repository's checkout, then describes it. */
    override suspend fun fetchPull(number: Int, repository: String?): PullRequestResponse = withContext(Dispatchers.IO) {
        val source = source(repository)
        val connection = source.connection
        val pull = client(connection).pull(connection.repo, number)
        // The fetch runs before describing, so the head commit is in the checkout and refs are
        // offered.
        GitWriter.open(source.part.folder)!!.use { git ->
            git.fetchPull(connection.repo, connection.token?.value, number, pull.baseRef)
            pullResponse(pull, git, connection.remote, source)
        }
    }

    override suspend fun pullDescription(number: Int, repository: String?): PullDescription =
        withContext(Dispatchers.IO) {
            val connection = source(repository).connection
            val pull = client(connection).pull(connection.repo, number)
            PullDescription(pull.number, pull.title, pull.body)
        }

    override suspend fun createPull(request: CreatePullRequestRequest): PullRequestResponse = withContext(Dispatchers.IO) {
        val connection = requireConnection()
        // A blank title is refused, but only after a connection is found.
        if (request.title.isBlank()) throw CodeReviewException("PR_TITLE", "A pull request needs a title.")
        GitWriter.open(workspace.root!!)!!.use { git ->
            val push = git.target()
                ?: throw CodeReviewException("PUSH_NO_REMOTE", "This repository has no remote.")
            // A branch with commits GitHub does not have yet is refused before asking it.
            val (unpushed) = git.aheadBehind()
            // Only the count ahead of the remote branch is used; commits behind do not block.
            if (unpushed > 0) throw CodeReviewException(
                "PR_UNPUSHED",
                "Push the branch first: it has $unpushed commit${if (unpushed == 1) "" else "s"} GitHub does not.",
                409,
            )
            // The head is the remote branch the current branch pushes to; title and base are
            // trimmed, the body is sent as written.
            val pull = client(connection).createPull(
                connection.repo,
                request.title.trim(),
                request.body,
                push.remoteBranch,
                request.base.trim(),
                request.draft,
            )
            // The repository's cached lists would not show the new pull request.
            pullLists.invalidateIf { key -> key.repository == connection.repo.slug }
            // Without a source the response has an empty part and no slug.
            pullResponse(pull, git, connection.remote, null)
        }
    }

    override suspend fun publish(
        range: ResolvedRange,
        pullRequest: Int,
        event: String,
        summary: String,
        comments: List<DraftComment>,
        files: Map<String, FileDiff>,
    ): Publication = runInterruptible(Dispatchers.IO) {
        // A null head commit means the range ends at the working tree.
        val head = range.review.head.sha
            ?: throw CodeReviewException(
                "POST_WORKTREE",
                "This range ends at uncommitted work, which is not on GitHub. Commit and push it, then review the pushed commit.",
                409,
            )
        val open = workspace.root ?: throw CodeReviewException("NO_WORKSPACE", "Open a folder first.")
        val part = range.review.repository
        // An empty part means the open folder itself.
        val folder = if (part.isEmpty()) open else open.resolve(part)
        val connection = connectionAt(folder)
            ?: throw CodeReviewException(
                "GITHUB_NO_REPOSITORY",
                if (part.isEmpty()) "The open folder has no GitHub remote."
                else "The repository at $part has no GitHub remote.",
            )
        val github = client(connection)
        val pull = github.pull(connection.repo, pullRequest)

        // The review has to be of the pull request's head, so the comments land on GitHub's lines.
        if (pull.headSha != head) {
            throw CodeReviewException(
                "POST_HEAD_MOVED",
                "Pull request #${pull.number}'s head is ${pull.headSha.take(8)}, but this review is of ${head.take(8)}. " +
                    "Fetch the pull request and review its head, so the comments land on the lines GitHub shows.",
                409,
            )
        }
        // When the base commit is in the checkout, the review has to start where GitHub's diff does.
        GitWriter.open(folder)?.use { git ->
            if (git.has(pull.baseSha)) {
                // GitHub's pull request diff starts at the merge base of base and head, not at the
                // base tip, so the review's base is compared with the merge base.
                val diffed = git.mergeBase(pull.baseSha, pull.headSha)
                // A missing merge base skips the check rather than refusing the post.
                if (diffed != null && diffed != range.review.base.sha) {
                    throw CodeReviewException(
                        "POST_BASE_DIFFERS",
                        "Pull request #${pull.number} compares against ${pull.baseRef} (from ${diffed.take(8)}), " +
                        "but this review starts at ${range.review.base.sha?.take(8)}. " +
                        "Pick ${pull.baseRef} as the base so the lines match GitHub's diff.",
                        409,
                    )
                }
            }
        }

        // Comments on lines inside the diff's hunks go inline; the rest go into the body.
        val (inline, outside) = comments.partition { comment ->
            files[comment.file]?.let { Hunks.contains(it.hunks, comment.side, comment.line, comment.startLine) } ?: false
        }
        val body = DraftChecker.body(summary, outside)
        // Approving may post with no comments and no summary; other events need one or the other.
        if (inline.isEmpty() && body.isBlank() && event != "APPROVE") {
            throw CodeReviewException("POST_EMPTY", "Nothing to post: approve a comment or write the review's summary first.")
        }

        // A multi-line draft carries its start line, so GitHub can place the comment over its whole span.
        val url = github.review(
            connection.repo,
            pull.number,
            head,
            event,
            body,
            inline.map {
                // Drafts on the base side go on GitHub's LEFT, all others on RIGHT.
                GitHubClient.ReviewComment(
                    repositoryPath(it.file, part),
                    it.line,
                    if (it.side == "base") "LEFT" else "RIGHT",
                    it.startLine,
                    it.body,
                )
            },
        )
        // Counts of inline comments and of those moved into the body.
        Publication(url, pull.number, inline.size, outside.size)
    }

    /**
     * Describes [p] for a screen, with the refs a review of it can start and end at. Those are
     * null when its head commit is not in the checkout.
     */
    private suspend fun pullResponse(
        p: GitHubClient.Pull,
        git: GitWriter,
        remote: String,
        source: Source?,
    ): PullRequestResponse {
        val head = git.has(p.headSha)
        // The remote-tracking name of the base branch, for example "origin/main".
        val theirs = "$remote/${p.baseRef}"
        val part = source?.part?.dir.orEmpty()
        // With no folder open the pull's repository counts as the one read from.
        val at = workspace.root
        // Whether the pull request's repository is the one the open folder's refs are read from.
        val cached = at?.let { opened ->
            scopes.lookup(opened).firstOrNull().orEmpty() == part
        } ?: true
        // Refs come from the shared read only when the head is here and the pull's repository is
        // the one those refs describe; otherwise they stay empty and names fall back to commits.
        val refs = if (head && cached) gitReads.info().refs else emptyList()
        // The commit the remote-tracking base branch is at, read from the repository it lives in.
        val tracked = when {
            !head -> null
            cached -> refs.firstOrNull { it.name == theirs }?.sha
            else -> at.let { r -> GitRepository.shared(r, part)?.use { it.resolve(theirs)?.sha } }
        }
        // In the repository the refs are read from, the ref is named; in any other it is pinned to
        // the commit it resolved to there.
        val tracking = if (cached) theirs else tracked
        // Open pull requests take the tracking branch, since their base moves. Closed ones take
        // the recorded base commit when the checkout has it, else the tracking branch.
        val remoteBase = when {
            !head -> null
            p.state == "open" && tracked != null -> tracking
            git.has(p.baseSha) -> p.baseSha
            tracked != null -> tracking
            else -> null
        }
        // A local branch at the head wins over a remote-tracking one, and the bare head commit is
        // the last resort.
        val refName = if (head) {
            refs.firstOrNull { it.kind == "branch" && it.sha == p.headSha }?.name
                ?: refs.firstOrNull { it.kind == "remote" && it.sha == p.headSha }?.name
                ?: p.headSha
        } else {
            null
        }
        return PullRequestResponse(
            p.number, p.title, p.url, p.state, p.draft, p.author,
            p.baseRef, p.headRef,
            p.baseSha, p.headSha, head,
            remoteBase, refName,
            p.createdAt, p.updatedAt,
            p.labels.map { PullRequestLabelResponse(it.name, it.color) },
            p.requestedReviewers,
            part, source?.connection?.repo?.slug, true,
        )
    }

    /**
     * [path] as GitHub names it, relative to the repository's top. With a part's [dir], that
     * prefix comes off; otherwise the open folder's place under the repository's top goes on.
     */
    private fun repositoryPath(path: String, dir: String): String {
        // With dir "app" or "app/", "app/src/A.kt" becomes "src/A.kt"; a path outside the part is
        // left as it is.
        if (dir.isNotEmpty()) return path.removePrefix("${dir.trimEnd('/')}/")
        val open = workspace.root ?: return path
        // Any failure to find the repository's top leaves the path unchanged.
        val top = runCatching {
            val gitDir = FileRepositoryBuilder()
                .findGitDir(open.toFile()).gitDir
            gitDir?.toPath()?.parent?.toRealPath()
        }.getOrNull() ?: return path
        // Both sides are real paths so symlinks do not break relativize; with top /r and open
        // /r/web, "a.kt" becomes "web/a.kt".
        val below = top.relativize(open.toRealPath()).joinToString("/")
        return if (below.isEmpty()) path else "$below/$path"
    }

    // The token is null when none is resolved for the repository's host.
    internal class Connection(
        val repo: GitHubRepo,
        val remote: String,
        val token: GitHubTokens.Token?,
    )

    /** One part of the open folder, and the connection it resolves to. */
    internal class Source(val part: GitScope.Part, val connection: Connection)

    companion object {
        const val PULL_LISTS_NAME = "github-pull-lists"
        const val WEEKS_NAME = "github-weeks"
        const val HISTORIES_DISK_NAME = "github-histories"

        val PULL_LISTS = MemoryPolicy(64, Duration.ofMinutes(30))
    }
}
