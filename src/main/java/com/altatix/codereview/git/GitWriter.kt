package com.altatix.codereview.git

import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.github.GitHubRepo
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.AbortedByHookException
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.lib.BranchTrackingStatus
import org.eclipse.jgit.lib.ConfigConstants
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.RefUpdate
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryState
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.CredentialsProvider
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.RemoteRefUpdate
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider

/**
 * The write half of the local Git surface: committing and pushing, for a
 * folder inside a repository's work tree. Merging, rebasing, reset and
 * force-push are left to the user's own tools.
 */
class GitWriter private constructor(
  private val repository: Repository,
  private val prefix: String,
) : AutoCloseable {
  private val git = Git.wrap(repository)

  override fun close() {
    repository.close()
  }

  /** Short name of the checked-out branch, or null when HEAD is detached. */
  fun branch(): String? =
    runCatching { repository.fullBranch }
      .getOrNull()
      ?.takeIf { it.startsWith("refs/heads/") }
      ?.removePrefix("refs/heads/")

  /** The sha HEAD points at, or null. */
  fun head(): String? = runCatching { repository.resolve(Constants.HEAD)?.name }.getOrNull()

  /** Whether the object database can read this sha. */
  fun has(sha: String): Boolean =
    runCatching {
      RevWalk(repository).use { it.parseCommit(ObjectId.fromString(sha)) }
      true
    }
      .getOrDefault(false)

  /** The common ancestor of two history points, or null when unrelated. */
  fun mergeBase(a: String, b: String): String? =
    runCatching {
      RevWalk(repository).use { walk ->
        walk.revFilter = RevFilter.MERGE_BASE
        walk.markStart(walk.parseCommit(ObjectId.fromString(a)))
        walk.markStart(walk.parseCommit(ObjectId.fromString(b)))
        walk.next()?.name
      }
    }
      .getOrNull()

  // --- status -------------------------------------------------------------

  /** Every path whose working copy differs from HEAD. */
  fun status(): List<WorkingFile> {
    val s = git.status().call()
    val out = LinkedHashMap<String, WorkingFile>()
    fun add(paths: Set<String>, status: String, staged: Boolean) {
      for (p in paths) relative(p)?.let { rel -> out.putIfAbsent(rel, WorkingFile(rel, status, staged)) }
    }
    add(s.added, "added", staged = true)
    add(s.changed, "modified", staged = true)
    add(s.removed, "deleted", staged = true)
    add(s.modified, "modified", staged = false)
    add(s.missing, "deleted", staged = false)
    add(s.untracked, "untracked", staged = false)
    return out.values.sortedBy { it.path }
  }

  // --- commit -------------------------------------------------------------

  /** `Name <email>` from git config, or null. */
  fun author(): String? {
    val cfg = repository.config
    val name = cfg.getString(ConfigConstants.CONFIG_USER_SECTION, null, "name")?.trim()
    val email = cfg.getString(ConfigConstants.CONFIG_USER_SECTION, null, "email")?.trim()
    return if (!name.isNullOrEmpty() && !email.isNullOrEmpty()) "$name <$email>" else null
  }

  /** Null when a commit can be made, otherwise plain words saying why not. */
  fun commitBlocked(): String? =
    when {
      branch() == null -> "HEAD is detached. Check out a branch first, so the commit is not left behind."
      author() == null -> "Git has no user.name and user.email. Set them (git config --global user.name …) and refresh."
      repository.config.getBoolean(ConfigConstants.CONFIG_COMMIT_SECTION, null, "gpgsign", false) ->
        "This repository signs its commits (commit.gpgsign). The app cannot sign yet: commit from your terminal, then push from here."
      repository.repositoryState != RepositoryState.SAFE ->
        "A merge, rebase or cherry-pick is in progress (${repository.repositoryState.description}). Finish it first."
      else -> null
    }

  /**
   * Commit [paths] (relative to the opened folder) to the checked-out branch.
   *
   * The paths, not the whole index, are what gets committed: anything the
   * repository already had staged stays staged, so a review commit never
   * sweeps up work in progress from the terminal. Hooks run; there is no
   * `--no-verify`.
   */
  fun commit(paths: List<String>, message: String): String {
    commitBlocked()?.let { throw CodeReviewException("COMMIT_BLOCKED", it, 409) }
    if (message.isBlank()) {
      throw CodeReviewException("COMMIT_MESSAGE_EMPTY", "Write a commit message first.")
    }

    val status = status().associateBy { it.path }
    val chosen = paths.distinct()
    if (chosen.isEmpty()) {
      throw CodeReviewException("COMMIT_NOTHING", "Pick at least one file to commit.")
    }
    val stale = chosen.firstOrNull { it !in status }
    if (stale != null) {
      throw CodeReviewException("COMMIT_STALE", "$stale no longer differs from HEAD. Refresh and pick again.", 409)
    }

    // Git's paths are relative to the work tree, ours to the opened folder:
    // the prefix turns one into the other.
    val full = chosen.map { prefix + it }
    val root = repository.workTree.toPath()
    val adds = chosen.filter { Files.exists(root.resolve(prefix + it)) }.map { prefix + it }
    val removes = full - adds.toSet()

    if (adds.isNotEmpty()) {
      val add = git.add()
      adds.forEach { add.addFilepattern(it) }
      add.call()
    }
    if (removes.isNotEmpty()) {
      val rm = git.rm().setCached(true)
      removes.forEach { rm.addFilepattern(it) }
      rm.call()
    }

    // Use `commit --only` only when something else is staged, so that a
    // review commit does not sweep up unrelated staged work from the
    // terminal. When the selection is the whole change, a normal commit is
    // what `git commit` from a shell would produce.
    val afterStaging = git.status().call()
    val staged = afterStaging.added + afterStaging.changed + afterStaging.removed
    val unrelated = staged.any { it !in full }

    val captured = ByteArrayOutputStream()
    return try {
      val commit =
        git.commit()
          .setMessage(message.trim() + "\n")
          .let { c -> if (unrelated) full.fold(c) { acc, p -> acc.setOnly(p) } else c }
          .setHookOutputStream(PrintStream(captured, true))
          .setHookErrorStream(PrintStream(captured, true))
      commit.call().name
    } catch (e: AbortedByHookException) {
      val out = e.hookStdErr.ifBlank { captured.toString() }
      throw CodeReviewException("COMMIT_HOOK", "A Git hook refused the commit: ${out.trim().take(600)}", 409)
    } catch (e: GitAPIException) {
      throw CodeReviewException("COMMIT_FAILED", "The commit failed: ${e.message?.take(300)}", 409)
    }
  }

  // --- push ---------------------------------------------------------------

  /** Where `push` will send the checked-out branch. */
  fun target(): PushTarget? {
    val branch = branch() ?: return null
    val cfg = repository.config
    val configured = cfg.getString(ConfigConstants.CONFIG_BRANCH_SECTION, branch, ConfigConstants.CONFIG_KEY_REMOTE)
    val upstream = cfg.getString(ConfigConstants.CONFIG_BRANCH_SECTION, branch, ConfigConstants.CONFIG_KEY_MERGE)
      ?.removePrefix(Constants.R_HEADS)

    val remote =
      when {
        configured != null && configured != "." -> configured
        // Without a configured remote, prefer `origin`, then any remote.
        cfg.getSubsections(ConfigConstants.CONFIG_REMOTE_SECTION).contains("origin") -> "origin"
        else -> cfg.getSubsections(ConfigConstants.CONFIG_REMOTE_SECTION).firstOrNull() ?: return null
      }

    return PushTarget(
      remote = remote,
      url = remoteUrl(remote),
      remoteBranch = upstream ?: branch,
      upstreamSet = configured != null && upstream != null,
    )
  }

  fun remoteUrl(name: String = "origin"): String? =
    repository.config.getString(ConfigConstants.CONFIG_REMOTE_SECTION, name, ConfigConstants.CONFIG_KEY_URL)

  /** Commits ahead of and behind the upstream of the checked-out branch. */
  fun aheadBehind(): Pair<Int, Int> {
    val branch = branch() ?: return 0 to 0
    return runCatching { BranchTrackingStatus.of(repository, branch) }
      .getOrNull()
      ?.let { it.aheadCount to it.behindCount }
      ?: runCatching {
        // No tracking information: count what HEAD has beyond any
        // remote-tracking ref the repository knows about.
        RevWalk(repository).use { walk ->
          walk.markStart(walk.parseCommit(repository.resolve("HEAD")))
          repository.refDatabase.getRefsByPrefix(Constants.R_REMOTES)
            .mapNotNull { it.objectId }
            .forEach { id -> runCatching { walk.markUninteresting(walk.parseCommit(id)) } }
          walk.take(1000).size to 0
        }
      }
      .getOrDefault(0 to 0)
  }

  /**
   * Push the checked-out branch to its remote.
   *
   * Fast-forward only: a push that would overwrite commits the remote has is
   * refused, and the refusal says what to do in a real terminal. There is
   * no `--force`.
   */
  fun push(repo: GitHubRepo?, token: String?): String {
    val branch = branch() ?: throw CodeReviewException(
      "PUSH_DETACHED",
      "HEAD is detached: there is no branch to push.",
      409)
    val target = target()
      ?: throw CodeReviewException("PUSH_NO_REMOTE", "This repository has no remote to push to.", 409)

    val refspec = RefSpec("refs/heads/$branch:refs/heads/${target.remoteBranch}")
    // With a token, push over the repository's HTTPS URL; otherwise through
    // the configured remote and its own credentials.
    val viaRemote = token != null && repo != null
    val results =
      transport("push") {
        git.push()
          .setRemote(if (viaRemote) repo.httpsUrl else target.remote)
          .setRefSpecs(refspec)
          .setForce(false) // false is what makes it refuse a non-fast-forward push
          .apply { if (viaRemote) setCredentialsProvider(credentials(token)) }
          .call()
      }

    val remoteUpdates = results.flatMap { it.remoteUpdates }
    val refusal = remoteUpdates.firstOrNull {
      it.status !in setOf(RemoteRefUpdate.Status.OK, RemoteRefUpdate.Status.UP_TO_DATE)
    }
    if (refusal != null) {
      when (refusal.status) {
        RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD,
        RemoteRefUpdate.Status.REJECTED_REMOTE_CHANGED ->
          throw CodeReviewException(
            "PUSH_REJECTED",
            "${target.remote}/${target.remoteBranch} has commits this branch does not. " +
              "Pull (or rebase) in your terminal, then push again. The app never forces a push.",
            409)
        else ->
          throw CodeReviewException(
            "PUSH_REFUSED", "The remote refused the push (${refusal.status}${refusal.message?.let { ": $it" } ?: ""}).", 409)
      }
    }

    // A push by URL leaves the remote-tracking ref alone: move it to HEAD so
    // the pushed commits no longer show up as ahead of the remote.
    val head = repository.resolve(Constants.HEAD)
    if (viaRemote) {
      val tracking = repository.updateRef("${Constants.R_REMOTES}${target.remote}/${target.remoteBranch}")
      tracking.setNewObjectId(head)
      tracking.setRefLogMessage("push", false)
      tracking.forceUpdate().also { result ->
        // Purely cosmetic: the pushed commits are on the remote either way.
        if (result == RefUpdate.Result.LOCK_FAILURE || result == RefUpdate.Result.IO_FAILURE) {
          System.err.println("Could not update ${target.remote}/${target.remoteBranch}: $result")
        }
      }
    }

    if (!target.upstreamSet) {
      // Only a first push establishes tracking, like
      // `git push -u origin <branch>`: later pushes must not rewrite the
      // user's upstream.
      val cfg = repository.config
      cfg.setString(ConfigConstants.CONFIG_BRANCH_SECTION, branch, ConfigConstants.CONFIG_KEY_REMOTE, target.remote)
      cfg.setString(ConfigConstants.CONFIG_BRANCH_SECTION, branch, ConfigConstants.CONFIG_KEY_MERGE,
        Constants.R_HEADS + target.remoteBranch)
      cfg.save()
    }
    return "${target.remote}/${target.remoteBranch}"
  }

  // --- fetching a pull request ---------------------------------------------

  /**
   * Fetch a pull request's head and its base branch as remote-tracking refs.
   *
   * Returns the short names of the base and head tracking refs.
   */
  fun fetchPull(repo: GitHubRepo, token: String?, number: Int, baseRef: String): Pair<String, String> {
    val target = target()
    val remote = target?.remote ?: "origin"
    val headRef = "${Constants.R_REMOTES}$remote/pr/$number"
    val baseTracking = "${Constants.R_REMOTES}$remote/$baseRef"

    transport("fetch") {
      git.fetch()
        .setRemote(if (token != null) repo.httpsUrl else remote)
        .setRefSpecs(
          RefSpec("+refs/pull/$number/head:$headRef"),
          RefSpec("+refs/heads/$baseRef:$baseTracking"))
        .apply { if (token != null) setCredentialsProvider(credentials(token)) }
        .call()
    }
    return "$remote/$baseRef" to "$remote/pr/$number"
  }

  // --- shared -------------------------------------------------------------

  /**
   * Run a network operation, translating JGit's errors into things the user
   * can act on.
   */
  private fun <T> transport(what: String, call: () -> T): T =
    try {
      call()
    } catch (e: TransportException) {
      val message = e.message.orEmpty()
      if (message.lowercase().let { "not authorized" in it || "authentication" in it || "auth" in it }) {
        throw CodeReviewException(
          "GIT_AUTH",
          "The remote refused the credentials for the $what. Sign in to GitHub " +
            "with an account that can write to this repository (Settings → GitHub), or make " +
            "sure your SSH key is loaded in ssh-agent.", 401)
      }
      throw CodeReviewException("GIT_TRANSPORT", "The $what failed: ${message.take(300)}", 502)
    } catch (e: GitAPIException) {
      throw CodeReviewException("GIT_FAILED", "The $what failed: ${e.message?.take(300)}", 409)
    }

  private fun credentials(token: String): CredentialsProvider = UsernamePasswordCredentialsProvider("x-access-token", token)

  // Maps a work-tree path to one relative to the opened folder, or null when
  // the path lies outside it.
  private fun relative(path: String): String? = if (prefix.isEmpty()) path else path.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)

  companion object {
    fun open(folder: Path): GitWriter? {
      val start = runCatching { folder.toRealPath() }.getOrNull() ?: return null
      val dir = FileRepositoryBuilder().readEnvironment().findGitDir(start.toFile())
      if (dir.gitDir == null) return null
      val repository = runCatching { dir.setMustExist(true).build() }.getOrNull() ?: return null
      if (repository.isBare) {
        repository.close()
        return null
      }
      val workTree = repository.workTree.toPath().toRealPath()
      val prefix = workTree.relativize(start).joinToString("/").let { if (it.isEmpty()) "" else "$it/" }
      return GitWriter(repository, prefix)
    }
  }
}
