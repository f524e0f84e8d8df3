package com.altatix.linter.rule

/** A rule file that could not be read: its id when the file name gives one, and why. */
data class BrokenRule(val id: String?, val file: String, val problem: String)
