package com.altatix.codereview.context

/** How a source line is quoted into the briefing. */
object SourceLine {
  /** Longest line that is quoted as it is. */
  const val RUNAWAY = 2000

  /**
   * The line as it is or, past [RUNAWAY], a note giving its length and where to read it instead.
   */
  fun quote(text: String, where: String): String =
    if (text.length <= RUNAWAY) text
    else "(a ${text.length}-character line, not quoted; read it at $where)"
}
