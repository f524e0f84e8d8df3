/*
 * Carries diff text, omitted names and an optional hunks map, empty by default.
 */
package com.altatix.codereview.draft.input

class ShownDiff(val text: String, val omitted: List<String>, val hunks: Map<String, Int> = emptyMap())
