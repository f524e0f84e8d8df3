package com.altatix.codereview.github

import com.altatix.codereview.CodeReviewException

/**
 * Which pull requests to list, and in what order.
 *
 * The defaults are `state=open`, sorted by created date, newest first, 50 a page, page 1.
 *
 * Values are checked against the allowed lists, so a typo fails here when the query is built.
 */
data class PullRequestQuery(
  val state: String = "open",
  val sort: String = "created",
  val direction: String = "desc",
  val page: Int = 1,
  val perPage: Int = 50,
) {
  init {
    refuseUnless(state in STATES, "state", state, STATES)
    refuseUnless(sort in SORTS, "sort", sort, SORTS)
    refuseUnless(direction in DIRECTIONS, "direction", direction, DIRECTIONS)
    if (page < 1) throw CodeReviewException("PULLS_QUERY", "A page is counted from 1, not $page.")
    if (perPage !in 1..MAX_PER_PAGE) {
      throw CodeReviewException("PULLS_QUERY", "GitHub lists 1 to $MAX_PER_PAGE pull requests a page, not $perPage.")
    }
  }

  /** The query string as GitHub reads it — fixed order, so the request is the same text every time. */
  fun toQueryString(): String =
    "state=$state&sort=$sort&direction=$direction&per_page=$perPage&page=$page"

  companion object {
    /** What GitHub accepts for the `state` parameter. */
    val STATES: List<String> = listOf("open", "closed", "all")

    /** What GitHub accepts for the `sort` parameter. */
    val SORTS: List<String> = listOf("created", "updated", "popularity", "long-running")

    /** What GitHub accepts for the `direction` parameter. */
    val DIRECTIONS: List<String> = listOf("desc", "asc")

    /** GitHub's own page ceiling; larger page sizes are refused. */
    const val MAX_PER_PAGE: Int = 100

    /**
     * Reads the raw options; where the string given was null or blank the default applies.
     */
    fun of(
      state: String?,
      sort: String?,
      direction: String?,
      page: String?,
      perPage: String?,
    ): PullRequestQuery {
      val defaults = PullRequestQuery()
      return PullRequestQuery(
        state = state?.takeUnless { it.isBlank() } ?: defaults.state,
        sort = sort?.takeUnless { it.isBlank() } ?: defaults.sort,
        direction = direction?.takeUnless { it.isBlank() } ?: defaults.direction,
        page = number("page", page) ?: defaults.page,
        perPage = number("perPage", perPage) ?: defaults.perPage,
      )
    }

    private fun number(name: String, raw: String?): Int? {
      val text = raw?.takeUnless { it.isBlank() } ?: return null
      return text.toIntOrNull()
        ?: throw CodeReviewException("PULLS_QUERY", "$name must be a whole number, not \"$text\".")
    }

    private fun refuseUnless(ok: Boolean, name: String, value: String, allowed: List<String>) {
      if (!ok) throw CodeReviewException("PULLS_QUERY", "$name must be one of ${allowed.joinToString(", ")}, not \"$value\".")
    }
  }
}
