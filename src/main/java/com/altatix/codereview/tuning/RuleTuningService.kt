package com.altatix.codereview.tuning

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.client.request.CustomRuleDraftRequest
import com.altatix.client.request.CustomRuleRequest
import com.altatix.client.request.RuleProfileRequest
import com.altatix.client.response.CustomRuleDraftResponse
import com.altatix.client.response.CustomRuleResponse
import com.altatix.client.response.LinterConfigResponse
import com.altatix.client.response.RepoRulesResponse
import com.altatix.client.response.RuleChoiceResponse
import com.altatix.client.response.RuleProfileProposalResponse
import com.altatix.client.response.RuleProfileResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.linter.FolderScan
import com.altatix.linter.LintRule
import com.altatix.linter.LintRuleStore
import com.altatix.linter.RuleExamples
import com.altatix.linter.RuleProof
import com.altatix.linter.RuleScope
import com.altatix.linter.check.TextCheck
import com.altatix.linter.rule.BrokenRule
import com.altatix.linter.writer.TextRuleWriter
import com.altatix.staticanalysis.Analyzers
import com.altatix.staticanalysis.RuleInfo
import com.altatix.staticanalysis.RuleSettings
import com.altatix.staticanalysis.pattern.PatternRule
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Reads the folder's own linter setup, and turns the reply into rule choices for a person to
 * approve.
 *
 * The allow-list is [catalog]. A choice whose `rule` is not in it is dropped. A choice is kept only
 * when the file it cites holds that line.
 *
 * Approval writes no custom config for a built-in rule, it stores the choice, and [settings] replays
 * it at a review's start. An edited config changes its hash, the profile stops applying, and every
 * review is back to the defaults until it is read again.
 *
 * [settings] runs at the start of a review. It touches no model.
 */
class RuleTuningService(
    private val workspace: WorkspaceManager,
    private val models: AiModels?,
    private val store: RepoRuleStore = MemoryRepoRules(),
    private val catalog: List<RuleInfo> = Analyzers.catalog(),
    // The folder's own rule files. Optional: a caller that has none still gets the profile.
    private val ruleFiles: LintRuleStore? = null,
) : RuleTuning {
    /**
     * If two catalog entries share a key, the later one wins.
     */
    private val byKey: Map<String, RuleInfo> = catalog.associateBy(RuleInfo::key)

    /** The folder open for this request, or a refusal when none is open. */
    internal fun root(): Path =
        workspace.root ?: throw CodeReviewException(
            "NO_WORKSPACE",
            "Open a folder first.",
        )

    /** The folder's model, or a refusal when it is not there. A profile is a model feature. */
    private fun models(): AiModels =
        models?.takeIf { it.settings.available }
            ?: throw AiFailure("AI_OFF", "AI is off. Choose a model provider in the app's AI settings.")

    /** Asks the model once and returns its text, or an empty string when it has none. */
    internal suspend fun ask(purpose: String, system: String, prompt: String): String {
        val request = ChatRequest.builder()
            .messages(SystemMessage.from(system), UserMessage.from(prompt))
            .build()
        // Tokens are not streamed anywhere; only the final message text is used.
        val response = models().stream(purpose = purpose, request = request, onToken = {})
        return response.aiMessage().text().orEmpty()
    }

    fun settings(root: String): RuleSettings {
        val kept = store.get(root)
        // With nothing kept, no file is read and no hash is taken.
        if (kept.profile == null && kept.custom.isEmpty()) return RuleSettings.NONE
        // A profile whose configuration has since been edited is stale: it is set aside whole, and
        // every review runs the defaults until the configuration is read again.
        val choices = kept.profile
            ?.takeUnless { stale(Path.of(root), it) }
            ?.rules
            .orEmpty()
            .filter { it.rule in byKey }
        return RuleSettings(
            off = choices.filter { it.action == "off" }.map(RuleChoice::rule).toSet(),
            severity = choices
                .filter { it.action != "off" && it.action in LintRule.SEVERITIES }
                .associate { it.rule to it.action },
            custom = kept.custom.mapNotNull(::compile),
        )
    }

    /** A kept rule as a review pattern, or null when its pattern does not compile. */
    private fun compile(rule: CustomRule) = runCatching {
        PatternRule(
            rule.id,
            rule.title,
            rule.severity,
            Regex(rule.pattern),
            rule.message,
            rule.extensions.toSet(),
            rule.tests,
            custom = true,
        )
    }.getOrNull()

    /** Whether the configuration behind [profile] has been edited since it was read. */
    private fun stale(root: Path, profile: RuleProfile): Boolean =
        profile.hashes.any { (path, hash) ->
            runCatching { LinterConfigs.hash(LinterConfigs.text(root.resolve(path))) }.getOrNull() != hash
        }

    override suspend fun repoRules(): RepoRulesResponse {
        val root = root()
        // runInterruptible lets a cancelled request interrupt the blocking folder scan.
        val configs = runInterruptible(Dispatchers.IO) { LinterConfigs.find(root) }
        return response(root, configs)
    }

    /** The folder's own text rules, followed by the rules kept in memory. */
    private suspend fun textRules(root: Path): List<CustomRuleResponse> {
        // A rule kept in memory is shown until the folder has one with the same id; then the file
        // wins.
        val written = ruleFiles?.load(root)?.rules.orEmpty().mapNotNull(::custom)
        val ids = written.map(CustomRuleResponse::id).toSet()
        // Memory rules come after the folder's rules, minus any id the folder already has.
        return written + store.get(root.toString()).custom
            .filter { it.id !in ids }
            .map(::custom)
    }

    /** This folder's things, assembled in one place so the profile is always reported the same way. */
    private suspend fun response(root: Path, configs: List<LinterConfigs.Found>): RepoRulesResponse {
        val kept = store.get(root.toString())
        return RepoRulesResponse(
            linters = configs.map { LinterConfigResponse(it.path, it.linter) },
            profile = kept.profile?.let {
                RuleProfileResponse(
                    rules = it.rules.mapNotNull(::choice),
                    linters = it.linters,
                    model = it.model,
                    approvedAt = it.approvedAt,
                    stale = stale(root, it),
                )
            },
            custom = textRules(root),
        )
    }

    /** What a person is asked to approve: titles and severities, read from the catalog. */
    private fun choice(c: RuleChoice): RuleChoiceResponse? {
        val info = byKey[c.rule] ?: return null
        return RuleChoiceResponse(
            rule = c.rule,
            title = info.title,
            action = c.action,
            current = info.severity,
            file = c.file,
            line = c.line,
            why = c.why,
        )
    }

    private fun custom(r: CustomRule) = CustomRuleResponse(
        r.id, r.title, r.severity, r.pattern, r.message, r.extensions, r.tests, r.sentence,
    )

    /**
     * A folder rule as the drawer shows it. Only a text rule has a pattern to show; any other check
     * gives null.
     */
    internal fun custom(r: LintRule): CustomRuleResponse? {
        // Only a text check has a regex to show.
        val check = r.check as? TextCheck ?: return null
        return CustomRuleResponse(
            id = r.id,
            title = r.title,
            severity = r.severity,
            pattern = check.regex.pattern,
            message = r.message,
            extensions = TextRuleWriter.endings(r.scope.include),
            tests = r.scope.tests,
            sentence = r.sentence,
        )
    }

    override suspend fun proposeProfile(): RuleProfileProposalResponse = withContext(Dispatchers.IO) {
        val m = models()
        val root = root()
        val configs = LinterConfigs.find(root)
        if (configs.isEmpty()) {
            throw CodeReviewException(
                "NO_LINTER_SETUP",
                "No linter configuration or project notes were found in this folder.",
            )
        }
        val answer = ask(
            ProfileReader.PURPOSE,
            ProfileReader.SYSTEM,
            ProfileReader.prompt(root.fileName?.toString().orEmpty(), catalog, configs),
        )
        // The reply is checked against the catalog and the configurations found.
        val draft = ProfileReader.check(answer, catalog, configs)
        RuleProfileProposalResponse(
            linters = (configs.map(LinterConfigs.Found::linter).filter { it != "Project notes" }
                + draft.linters).distinct(),
            rules = draft.rules.mapNotNull(::choice),
            conventions = draft.conventions,
            dropped = draft.dropped,
            model = m.settings.model,
        )
    }

    override suspend fun approveProfile(request: RuleProfileRequest): RepoRulesResponse =
        withContext(Dispatchers.IO) {
            val root = root()
            val configs = LinterConfigs.find(root)
            val byPath = configs.associateBy(LinterConfigs.Found::path)
            // Only a choice with a line in a configuration file in this folder is kept.
            val kept = request.rules.distinctBy { it.rule }.map {
                val rule = byKey[it.rule] ?: throw CodeReviewException(
                    "RULE_UNKNOWN",
                    "There is no built-in rule '${it.rule}'.",
                )
                val action = it.action.trim().lowercase()
                // The action is trimmed and lowercased first, so " Error " counts as "error". An
                // action equal to the rule's current severity is refused because it would change
                // nothing.
                if (action !in ProfileReader.ACTIONS || action == rule.severity) {
                    throw CodeReviewException("RULE_ACTION", "'${it.action}' changes nothing for ${it.rule}.")
                }
                val file = byPath[it.file]
                // A citation counts only when the line it names is still there and not blank.
                if (file?.lines?.getOrNull(it.line - 1)?.isBlank() != false) {
                    throw CodeReviewException(
                        "RULE_UNCITED",
                        "${it.file} line ${it.line} is not a line of a configuration " +
                            "file in this folder any more. Read the setup again.",
                    )
                }
                RuleChoice(
                    rule = rule.key,
                    action = action,
                    file = file.path,
                    line = it.line,
                    why = it.why.take(240),
                )
            }
            // Linter names are trimmed, blanks and repeats removed, and at most 12 kept.
            val linters = request.linters.map(String::trim).filter(String::isNotEmpty).distinct().take(12)
            // Only the files the choices cite are pinned.
            val hashes = kept.map(RuleChoice::file).distinct()
                .associateWith { byPath.getValue(it).hash }
            // The custom rules kept in memory stay as they are.
            val profile = RuleProfile(
                rules = kept,
                linters = linters,
                hashes = hashes,
                model = request.model,
                approvedAt = System.currentTimeMillis(),
            )
            // Only the profile is replaced; the custom rules in the stored entry are carried over
            // by copy.
            store.put(root.toString(), store.get(root.toString()).copy(profile = profile))
            response(root, configs)
        }

    override suspend fun clearProfile(): RepoRulesResponse = withContext(Dispatchers.IO) {
        val root = root()
        store.put(root.toString(), store.get(root.toString()).copy(profile = null))
        response(root, LinterConfigs.find(root))
    }

    /** The folder's files, read the way a review reads them. An empty list when they cannot be read. */
    internal suspend fun files(): List<String> =
        runCatching { workspace.files().filter { it.skipped == null }.map { it.path } }.getOrDefault(emptyList())

    override suspend fun draftRule(request: CustomRuleDraftRequest): CustomRuleDraftResponse =
        withContext(Dispatchers.IO, RuleDrafter(request, this))

    override suspend fun saveCustomRule(request: CustomRuleRequest): RepoRulesResponse =
        withContext(Dispatchers.IO) {
            val root = root()
            val folder = ruleFiles ?: throw CodeReviewException("RULE_NOT_SAVED", "Rules cannot be saved here.")
            val regex = runCatching { Regex(request.pattern) }.getOrElse {
                throw CodeReviewException("RULE_INVALID", "This rule is not kept: its pattern is not a valid regular expression.")
            }
            // A blank id gets a fresh one made from the title.
            val id = request.id?.trim()?.ifEmpty { null } ?: unique(slug(request.title), root)
            val rule = LintRule(
                id = id,
                title = request.title.trim().take(80),
                severity = request.severity.trim().lowercase(),
                message = request.message.trim().take(400),
                check = TextCheck(regex),
                scope = RuleScope(
                    include = TextRuleWriter.globs(request.extensions.map { it.trim().lowercase() }),
                    tests = request.tests,
                ),
                examples = RuleExamples(
                    match = request.match.filter(String::isNotBlank),
                    pass = request.pass.filter(String::isNotBlank),
                ),
                sentence = request.sentence.trim().take(600),
            )
            // A rule a scan cannot confirm is not kept.
            val problems = RuleProof.problems(rule) + FolderScan.scan(root, files(), rule).problems
            if (problems.isNotEmpty()) {
                throw CodeReviewException("RULE_INVALID", "This rule is not kept: ${problems.joinToString("; ")}.")
            }
            val existing = folder.load(root)
            // The limit only blocks a new id. Saving again under an id the folder already has is
            // allowed even at 40 rules.
            if (existing.rules.size >= MAX_RULES && existing.rules.none { it.id == id }) {
                throw CodeReviewException("RULE_LIMIT", "A folder keeps at most $MAX_RULES rules of its own.")
            }
            // The rule is written before the memory copy is removed. If the write throws, the
            // memory copy is still there.
            folder.save(root, rule)
            // A rule of the same id kept in memory is dropped now that the folder holds it.
            val remembered = store.get(root.toString())
            if (remembered.custom.any { it.id == id }) {
                store.put(root.toString(), remembered.copy(custom = remembered.custom.filter { it.id != id }))
            }
            response(root, LinterConfigs.find(root))
        }

    override suspend fun deleteCustomRule(id: String): RepoRulesResponse = withContext(Dispatchers.IO) {
        val root = root()
        // A rule kept only in memory is deleted all the same.
        val remembered = store.get(root.toString())
        val hadMemory = remembered.custom.any { it.id == id }
        if (hadMemory) store.put(root.toString(), remembered.copy(custom = remembered.custom.filter { it.id != id }))
        // Both places are cleared. The 404 comes only when neither held the id.
        val removed = ruleFiles?.delete(root, id) ?: false
        if (!hadMemory && !removed) throw CodeReviewException("RULE_NOT_FOUND", "There is no such rule.", 404)
        response(root, LinterConfigs.find(root))
    }

    private fun slug(text: String): String =
        text.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40).ifEmpty { "rule" }

    /** A name no file and no draft here already has, other than [keep]. */
    internal suspend fun unique(id: String, root: Path, keep: String? = null): String {
        val written = ruleFiles?.load(root)
        // A file that cannot be read still holds a name.
        val taken = (store.get(root.toString()).custom.map(CustomRule::id) +
            written?.rules.orEmpty().map(LintRule::id) +
            written?.broken?.mapNotNull(BrokenRule::id).orEmpty() +
            written?.off.orEmpty()).filterNot { it == keep }.toSet()
        // Tries the id, then id-2, id-3 and so on. With "no-print" and "no-print-2" taken, this
        // gives "no-print-3".
        return generateSequence(1) { it + 1 }.map { if (it == 1) id else "$id-$it" }
            .first { it !in taken }
    }

    companion object {
        // The most rules one folder keeps of its own.
        private const val MAX_RULES = 40
    }
}
