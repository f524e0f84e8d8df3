package com.altatix.linter.check

/** How a folder rule tells a line it flags. */
sealed interface Check {
    /** Whether the rule flags [line]. */
    fun matches(line: CharSequence): Boolean
}
