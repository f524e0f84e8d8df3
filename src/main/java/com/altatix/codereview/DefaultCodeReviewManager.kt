/*
 * Assembles the code review services around one shared set of review ranges, GitHub host, team
 * rules, rule tuning and briefings, and exposes them through the CodeReviewManager properties.
 * Drafts, analysis, commits and presentation each get those shared instances, some wrapped in
 * small adapters, so state such as ranges and briefings is shared rather than rebuilt. Kotlin runs
 * the property initializers from top to bottom, so each service must be declared after everything
 * it takes. The companion builds the reviewer's tool list and a `create` factory that puts drafts,
 * runs and both rule stores in one SQLite database.
 */
package com.altatix.codereview

import com.altatix.ai.AiModels
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.Author
import com.altatix.assistant.agent.ChatAgent
import com.altatix.assistant.chat.ReviewThreads
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.changes.ChangeManager
import com.altatix.codereview.analysis.AnalysisService
import com.altatix.codereview.analysis.ChangeAnalysis
import com.altatix.codereview.author.ReviewInvestigator
import com.altatix.codereview.briefing.BriefingService
import com.altatix.codereview.briefing.ChangeBriefing
import com.altatix.codereview.commit.CommitFlow
import com.altatix.codereview.commit.CommitService
import com.altatix.codereview.commit.OpenConcerns
import com.altatix.codereview.context.ChangeContextBuilder
import com.altatix.codereview.diff.ReviewRanges
import com.altatix.codereview.draft.DraftService
import com.altatix.codereview.draft.DraftSettings
import com.altatix.codereview.draft.ReviewDrafts
import com.altatix.codereview.github.GitHubHost
import com.altatix.codereview.github.GitHubLogin
import com.altatix.codereview.github.GitHubRepo
import com.altatix.codereview.github.GitHubTokens
import com.altatix.codereview.github.PullRequestHost
import com.altatix.codereview.presentation.ChangePresentation
import com.altatix.codereview.presentation.PresentationService
import com.altatix.codereview.rule.ReviewRule
import com.altatix.codereview.rule.RuleRepository
import com.altatix.codereview.rule.RuleService
import com.altatix.codereview.rule.RuleStore
import com.altatix.codereview.rule.TeamRules
import com.altatix.codereview.store.CodeReviewSchema
import com.altatix.codereview.store.DraftRepository
import com.altatix.codereview.store.DraftStore
import com.altatix.codereview.store.ReviewRunRepository
import com.altatix.codereview.tuning.MemoryRepoRules
import com.altatix.codereview.tuning.RepoRuleRepository
import com.altatix.codereview.tuning.RepoRuleStore
import com.altatix.codereview.tuning.RuleTuning
import com.altatix.codereview.tuning.RuleTuningService
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.DefaultCodeWriter
import com.altatix.git.GitHistoryCache
import com.altatix.git.GitReads
import com.altatix.git.GitScopes
import com.altatix.linter.LintRuleStore
import com.altatix.linter.LinterAnalyzer
import com.altatix.linter.RepositoryRules
import com.altatix.notification.Notifier
import com.altatix.sqlite.SqliteDatabase
import com.altatix.staticanalysis.Analyzers
import com.altatix.staticanalysis.StaticAnalysis
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.TestFinder
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.DescribeImpactTool
import com.altatix.workspace.tool.FindTestsTool
import com.altatix.workspace.tool.GitHistoryTool
import java.nio.file.Path

/**
 * The code review capabilities, built together because they share state: the review
 * ranges, the GitHub host and the briefings.
 *
 * The team's rules are keyed by the workspace path.
 */
class DefaultCodeReviewManager(
  workspace: WorkspaceManager,
  review: ChangeManager,
  models: AiModels,
  threads: ReviewThreads?,
  draftStore: DraftStore,
  tokens: GitHubTokens,
  apiBase: ((GitHubRepo) -> String?)? = null,
  login: GitHubLogin = GitHubLogin(tokens, GitHubLogin.clientId()),
  settings: DraftSettings = DraftSettings(),
  author: Author = ReviewInvestigator(models),
  ruleStore: RuleStore = NoRules,
  repoRules: RepoRuleStore = MemoryRepoRules(),
  /** Where lint rule changes are written. */
  ruleFiles: LintRuleStore = RepositoryRules(DefaultCodeWriter { workspace.root }),
  ticker: (() -> Long)? = null,
  scopes: GitScopes = GitScopes(),
  /**
   * Git reads, defaulted from the workspace, and passed in by `create`.
   */
  git: GitReads = GitReads({ workspace.root }, WorkspaceFiles(workspace), scopes = scopes),
  histories: () -> GitHistoryCache? = { null },
) : CodeReviewManager {
  // The ranges instance is shared by briefings, drafts, analysis, commits and presentation, so it
  // must be the first property initialized.
  private val ranges = ReviewRanges(workspace, review)
  // The host gets the same scopes and GitReads as the briefings below, so both read git the same
  // way.
  private val github = GitHubHost(workspace, review, tokens, apiBase, login, ticker, scopes = scopes, gitReads = git, histories = histories)
  // With the default NoRules store, the team starts with no rules and any rule it saves is
  // dropped.
  private val teamRules = RuleService(workspace, ruleStore)
  // Rule tuning feeds both drafts and analysis through separate adapters, so one tuning change
  // reaches both.
  private val ruleTuning = RuleTuningService(workspace, models, repoRules, ruleFiles = ruleFiles)
  // Briefings must be built before drafts and presentation, which both take this instance.
  private val briefings = BriefingService(ranges, review, workspace, models, git)

  // A getter over the stored host, so every read returns the same GitHubHost instead of a new one.
  override val host: PullRequestHost get() = github
  // Built once at construction from the properties above; moving any of them below this line would
  // hand DraftService an uninitialized null. Team rules, tuning and briefings come in through
  // adapters rather than as the services themselves.
  override val drafts: ReviewDrafts = DraftService(
    ranges, review, models, threads, draftStore, github, author, settings,
    ApplyingTeamRules(teamRules),
    DraftRuleSettings(ruleTuning),
    SummaryDiagrams(briefings),
    SneakOverview(briefings),
  )
  // Getters over the shared instances, so the rules and tuning seen by callers are the same ones
  // the drafts apply.
  override val rules: TeamRules get() = teamRules
  override val tuning: RuleTuning get() = ruleTuning
  // Analyzers, verdicts and notifier come from the same settings as the drafts, so a notifier
  // given to `create` serves both.
  private val staticAnalysis = AnalysisService(
    ranges, settings.analysis, models, workspace, settings.verdicts,
    AnalysisRuleSettings(ruleTuning), settings.notifier,
  )
  override val briefing: ChangeBriefing get() = briefings
  override val analysis: ChangeAnalysis get() = staticAnalysis

  // OpenConcerns reads the same draft store as the drafts service, and MarkHostSynced wraps the
  // shared host, so commits see the drafts and update the host state.
  override val commits: CommitFlow = CommitService(
    workspace, review, models, ranges, tokens,
    OpenConcerns(review, draftStore),
    MarkHostSynced(github),
  )
  // Presentation reuses the shared ranges and briefings rather than building its own.
  override val presentation: ChangePresentation = PresentationService(ranges, review, briefings)

  /** Registers the host's and the analysis' caches with the registry. */
  fun registerCaches(registry: CacheRegistry, disk: DiskCache? = null) {
    // Only the host and the analysis register caches here; the other services register none
    // through this method.
    github.registerCaches(registry, disk)
    staticAnalysis.registerCaches(registry, disk)
  }

  companion object {
    const val WORKTREE = "WORKTREE"

    /** The chat tools a reviewer keeps: the read-only ones. */
    private val READ_ONLY = setOf(
      "search_code", "find_symbol", "outline_file", "read_code", "find_references",
      "describe_class", "read_change",
    )

    /**
     * The tools a reviewer may use: the chat's read-only tools, plus test lookup, git
     * history and impact description.
     */
    fun tools(
      workspace: WorkspaceManager,
      review: ChangeManager,
      map: () -> ProjectMapFacts? = { null },
      git: GitReads = GitReads({ workspace.root }, { workspace.tree().files }),
    ): List<AgentTool> = buildList {
      // Keeps only index tools whose name is in READ_ONLY; a listed name the index lacks is simply
      // missing from the result.
      ChatAgent.index(workspace, review, git).filterTo(this) { it.name in READ_ONLY }
      // The three tools added after the filter are always present, whatever the chat index
      // returns.
      add(FindTestsTool(TestFinder(workspace.index)))
      add(GitHistoryTool { workspace.root })
      // With the default map supplier returning null, the impact tool is built with no project map
      // facts.
      add(DescribeImpactTool(map))
    }

    /**
     * Builds a manager backed by `codereview.db` in [dataDir], with GitHub tokens in
     * `github.json` and run logs in `logs`.
     */
    fun create(
      dataDir: Path,
      workspace: WorkspaceManager,
      review: ChangeManager,
      models: AiModels,
      threads: ReviewThreads?,
      notifier: Notifier = Notifier.NONE,
      env: Map<String, String> = System.getenv(),
      map: () -> ProjectMapFacts? = { null },
      scopes: GitScopes = GitScopes(),
      git: GitReads = GitReads({ workspace.root }, { workspace.tree().files }, scopes = scopes),
      histories: () -> GitHistoryCache? = { null },
      writer: CodeWriter = DefaultCodeWriter { workspace.root },
    ): DefaultCodeReviewManager {
      // An optional override of the GitHub API base.
      val githubApi = env["WTFCODE_GITHUB_API"]?.trim()?.trimEnd('/')?.ifBlank { null }
      // One database connection backs four repositories: drafts, review runs, team rules and repo
      // rules.
      val db = SqliteDatabase.open(dataDir.resolve("codereview.db"), CodeReviewSchema.schema)
      val store = DraftRepository(db)
      // The env map goes to the tokens as well. The constructor call below turns the trimmed API
      // override into a function that returns the same base for every repo; for example, an
      // override of "base/" with surrounding spaces becomes "base", and a blank one leaves apiBase
      // null.
      val tokens = GitHubTokens(dataDir.resolve("github.json"), env)
      // Given only when set.
      return DefaultCodeReviewManager(
        workspace,
        review,
        models,
        threads,
        store,
        tokens,
        apiBase = githubApi?.let { base -> { _: GitHubRepo -> base } },
        settings = DraftSettings(
          tools = tools(workspace, review, map, git),
          context = ChangeContextBuilder.of(workspace.index),
          // Built-in analyzers plus the linter.
          analysis = StaticAnalysis(Analyzers.builtIn() + LinterAnalyzer()),
          logDir = dataDir.resolve("logs"),
          notifier = notifier,
          // Review runs are kept in the same database as the drafts.
          runs = ReviewRunRepository(db),
        ),
        ruleStore = RuleRepository(db),
        repoRules = RepoRuleRepository(db),
        ruleFiles = RepositoryRules(writer),
        scopes = scopes,
        git = git,
        histories = histories,
      )
    }

    /**
     * The constructor's default store, so a manager built without a store works but remembers no
     * team rules.
     */
    private object NoRules : RuleStore {
      /**
       * Always empty, whatever workspace key is asked for.
       */
      override fun rules(workspace: String) = emptyList<ReviewRule>()

      /**
       * Saving does nothing, so the next rules call still returns empty.
       */
      override fun save(workspace: String, rule: ReviewRule) {}

      /**
       * Returns false on every call, since there is never a rule to delete.
       */
      override fun delete(workspace: String, id: String) = false
    }
  }
}
