package com.altatix.linter.check

/** A line is flagged when [regex] is found in it. */
data class TextCheck(val regex: Regex) : Check {
    override fun matches(line: CharSequence): Boolean = regex.containsMatchIn(line)
}
