package com.altatix.codereview.reviewer

/**
 * A focused review angle.
 *
 * [id] is the lowercase slug (e.g. "security", "concurrency"); [label] is the
 * display name; [description] is one line; [checklist] is what the lens checks.
 */
data class ReviewLens(
  val id: String,
  val label: String,
  val description: String,
  val checklist: String,
)
