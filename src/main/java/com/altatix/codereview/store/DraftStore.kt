package com.altatix.codereview.store

/**
 * Review-draft persistence, keyed by workspace + range.
 */
interface DraftStore {
  fun draft(
    workspace: String,
    range: String,
  ): Draft?

  fun comments(
    workspace: String,
    range: String,
  ): List<DraftComment>

  /** Whole-draft replace with no scope. */
  fun replace(
    workspace: String,
    range: String,
    draft: Draft,
    comments: List<DraftComment>,
  ) = replace(workspace, range, scope = null, draft, comments)

  /** Whole-draft replace, optionally limited to [scope]. */
  fun replace(
    workspace: String,
    range: String,
    scope: Set<String>?,
    draft: Draft,
    comments: List<DraftComment>,
  )

  /** Add a single staged comment. */
  fun add(workspace: String, range: String, comment: DraftComment)

  /** Edit a single staged comment. Returns whether a comment matched. */
  fun updateComment(
    workspace: String,
    range: String,
    id: String,
    body: String?,
    status: String?,
  ): Boolean

  /** Delete a single staged comment. */
  fun deleteComment(workspace: String, range: String, id: String)

  /** Update just the draft header (summary / review event / PR number) without touching comments. */
  fun updateDraft(
    workspace: String,
    range: String,
    summary: String?,
    event: String?,
    pullRequest: Int?,
  )

  /** History for a draft. */
  fun history(
    workspace: String,
    range: String,
  ): List<HistoryEntry>

  /** Roll a draft back to a history entry. Returns whether that entry existed. */
  fun restore(
    workspace: String,
    range: String,
    id: String,
  ): Boolean

  /** Mark a draft posted under [url], flagging each comment in [ids]. */
  fun markPosted(
    workspace: String,
    range: String,
    url: String,
    ids: List<String>,
  )

  /** Delete a draft and all its comments. Returns whether a draft existed. */
  fun clear(
    workspace: String,
    range: String,
  ): Boolean

  /** Delete one snapshot from a draft's history. */
  fun deleteHistory(
    workspace: String,
    range: String,
    id: String,
  ): Boolean

  /** Reviewed ranges in a workspace. */
  fun reviewed(workspace: String): List<ReviewedRange>
}
