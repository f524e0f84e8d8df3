package com.altatix.codereview.draft.input

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ReviewCaseSummary

/**
 * The input for checking one review case: its summary, its text, and the code locations it is
 * anchored at.
 */
class CaseInput(
  val summary: ReviewCaseSummary,
  // May be null when no text is available for the case.
  val text: String?,
  val locations: List<CodeLocation> = emptyList(),
)
