/*
 * Immutable value pairing a number with a title and body; equality compares all three fields.
 */
package com.altatix.codereview.github

data class PullDescription(val number: Int, val title: String, val body: String)
