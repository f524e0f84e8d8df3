package com.altatix.codereview.tuning

import com.altatix.client.request.CustomRuleDraftRequest
import com.altatix.client.request.CustomRuleRequest
import com.altatix.client.request.RuleProfileRequest
import com.altatix.client.response.CustomRuleDraftResponse
import com.altatix.client.response.RepoRulesResponse
import com.altatix.client.response.RuleProfileProposalResponse

/**
 * Per-repo rule tuning: the tech-stack profile and the custom rules.
 */
interface RuleTuning {

    /** The per-repo rule tuning: the approved tech-stack [RuleProfile] and the custom rules. */
    suspend fun repoRules(): RepoRulesResponse

    /** Propose a [RuleProfile] for the repo; returned for review, not persisted until [approveProfile]. */
    suspend fun proposeProfile(): RuleProfileProposalResponse

    /** Persist [request] as the approved profile and return the resulting [RepoRulesResponse]. */
    suspend fun approveProfile(request: RuleProfileRequest): RepoRulesResponse

    /** Drop the whole tech-stack profile. */
    suspend fun clearProfile(): RepoRulesResponse

    /** Draft a custom rule from [request]; returned for review, nothing saved. */
    suspend fun draftRule(request: CustomRuleDraftRequest): CustomRuleDraftResponse

    /** Persist a custom rule and return the resulting [RepoRulesResponse]. */
    suspend fun saveCustomRule(request: CustomRuleRequest): RepoRulesResponse

    /** Delete a custom rule and return the resulting [RepoRulesResponse]. */
    suspend fun deleteCustomRule(id: String): RepoRulesResponse
}
