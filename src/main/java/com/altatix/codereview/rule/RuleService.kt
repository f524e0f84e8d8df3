/*
 * Links the rule store to the folder open in the workspace, using the root path string as the
 * workspace key. `applying` selects the enabled rules that a set of changed paths brings in. The
 * suspend methods run their store calls on the IO dispatcher, validate input before saving, and
 * return the re-read list so callers see what was stored. With no folder open, `applying` returns
 * an empty list and the other methods throw NO_WORKSPACE.
 */
package com.altatix.codereview.rule

import com.altatix.client.request.ReviewRuleRequest
import com.altatix.client.response.ReviewRuleResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Team rules as the plugin uses them.
 *
 * `applying` decides which rules a change brings in with a path match.
 */
class RuleService(
    private val workspace: WorkspaceManager,
    private val store: RuleStore,
) : TeamRules {

    /**
     * An empty `paths` collection matches nothing. `sortedBy` is stable and false sorts before
     * true, so rules with their own paths come first and rules with none come last, each group
     * keeping the store's oldest-first order.
     */
    fun applying(paths: Collection<String>): List<ReviewRule> {
        val root = workspace.root?.toString() ?: return emptyList()
        return store.rules(root)
            .filter { it.enabled && paths.any(it::appliesTo) }
            .sortedBy { it.paths.isEmpty() }
    }

    override suspend fun rules(): List<ReviewRuleResponse> = runInterruptible(Dispatchers.IO) {
        store.rules(root()).map(::response)
    }

    override suspend fun saveRule(request: ReviewRuleRequest): List<ReviewRuleResponse> =
        withContext(Dispatchers.IO) {
            val workspace = root()
            val text = request.text.trim()

            // The text is trimmed first, so whitespace-only text fails as empty.
            if (text.isEmpty()) throw CodeReviewException("RULE_EMPTY", "Say what the rule is.")
            if (text.length > MAX_TEXT) throw CodeReviewException(
                "RULE_LONG",
                "A rule is at most $MAX_TEXT characters. Split it, or link to the longer document.",
            )

            val existing = store.rules(workspace)
            // The limit applies only to new rules. With 50 stored, a new rule is refused, but
            // editing one of the 50 still goes through.
            if (request.id == null && existing.size >= MAX_RULES) {
                throw CodeReviewException("RULE_LIMIT", "A folder keeps at most $MAX_RULES rules.")
            }
            // Without this check, an unknown id would be inserted by the store's update-or-insert
            // instead of being reported missing.
            if (request.id != null && existing.none { it.id == request.id }) {
                throw CodeReviewException("RULE_UNKNOWN", "That rule is no longer there.", 404)
            }

            // Blanks and duplicates are removed before the cap. For example, [" src/ ", "src/",
            // ""] becomes ["src/"], and any distinct paths beyond the twelfth are silently
            // dropped.
            val paths = request.paths.map(String::trim)
                .filter(String::isNotEmpty)
                .distinct()
                .take(MAX_PATHS)

            // A rule saved without a title gets one from its first line.
            val title = request.title.trim().ifEmpty { text.lineSequence().first().take(60) }.take(120)

            // A new rule's id is the first 8 characters of a random UUID.
            store.save(
                workspace,
                ReviewRule(
                    id = request.id ?: UUID.randomUUID().toString().take(8),
                    title = title,
                    text = text,
                    paths = paths,
                    enabled = request.enabled,
                ),
            )

            rules()
        }

    /**
     * The delete's Boolean result is ignored, so an id that is already gone still returns the
     * current list.
     */
    override suspend fun deleteRule(id: String): List<ReviewRuleResponse> = withContext(Dispatchers.IO) {
        store.delete(root(), id)
        rules()
    }

    private fun response(rule: ReviewRule) =
        ReviewRuleResponse(rule.id, rule.title, rule.text, rule.paths, rule.enabled)

    private fun root() = workspace.root?.toString()
        ?: throw CodeReviewException("NO_WORKSPACE", "Open a folder first.")

    companion object {
        const val MAX_RULES = 50
        const val MAX_TEXT = 1500
        const val MAX_PATHS = 12
        const val MAX_IN_PROMPT = 20
    }
}
