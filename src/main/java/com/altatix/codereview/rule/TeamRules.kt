/*
 * Declares suspending operations that list, save and delete review rules, each returning a list of
 * rule responses.
 */
package com.altatix.codereview.rule

import com.altatix.client.request.ReviewRuleRequest
import com.altatix.client.response.ReviewRuleResponse

interface TeamRules {
    suspend fun rules(): List<ReviewRuleResponse>

    suspend fun saveRule(request: ReviewRuleRequest): List<ReviewRuleResponse>

    suspend fun deleteRule(id: String): List<ReviewRuleResponse>
}
