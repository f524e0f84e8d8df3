/*
 * Pairs a review case summary with its changed functions, empty by default.
 */
package com.altatix.codereview.briefing

import com.altatix.client.response.ReviewCaseSummary

class ChangedCase(val summary: ReviewCaseSummary, val functions: List<ChangedFunction> = emptyList())
