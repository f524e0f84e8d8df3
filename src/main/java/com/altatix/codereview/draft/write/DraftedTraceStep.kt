/*
 * Holds a file, line and note, all strings that default to empty; line is text, not a number.
 */
package com.altatix.codereview.draft.write

data class DraftedTraceStep(val file: String = "", val line: String = "", val note: String = "")
