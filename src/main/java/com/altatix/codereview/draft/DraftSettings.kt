package com.altatix.codereview.draft

import com.altatix.ai.agent.AgentTool
import com.altatix.codereview.analysis.TriageVerdicts
import com.altatix.codereview.context.ChangeContextBuilder
import com.altatix.codereview.reviewer.LensCatalog
import com.altatix.codereview.reviewer.ReviewLenses
import com.altatix.codereview.reviewer.ReviewPersonas
import com.altatix.codereview.reviewer.ReviewerCatalog
import com.altatix.codereview.skill.ReviewSkillCatalog
import com.altatix.codereview.skill.ReviewSkills
import com.altatix.codereview.store.MemoryReviewRuns
import com.altatix.codereview.store.ReviewRunStore
import com.altatix.notification.Notifier
import com.altatix.staticanalysis.StaticAnalysis
import java.nio.file.Path
import java.time.Duration

/**
 * Runtime tuning and environment for a draft review run.
 */
class DraftSettings(
    val reviewers: ReviewerCatalog = ReviewPersonas,
    val lenses: LensCatalog = ReviewLenses,
    val skills: ReviewSkillCatalog = ReviewSkills,
    val tools: List<AgentTool> = emptyList(),
    val analysis: StaticAnalysis = StaticAnalysis(emptyList()),
    val verdicts: TriageVerdicts = TriageVerdicts(),
    val context: ChangeContextBuilder? = null,
    val contextBudget: Int = 12_000,
    /**
     * Bound on waiting for static analysis.
     */
    val analysisWait: Duration = Duration.ofSeconds(20),
    /** Directory for run logs. Null disables. */
    val logDir: Path? = null,
    /** Notified about runs. No-op by default. */
    val notifier: Notifier = Notifier.NONE,
    /**
     * How often the [Notifier] is told about progress, in milliseconds.
     */
    val progressEveryMs: Long = 250,
    /**
     * Where each run's progress + findings are persisted. Defaults to an in-memory store.
     */
    val runs: ReviewRunStore = MemoryReviewRuns(),
)
