/*
 * Describes one custom rule; every field has a default, so it builds without arguments.
 */
package com.altatix.codereview.tuning

data class CustomRule(
    val id: String = "",
    val title: String = "",
    val severity: String = "concern",
    val pattern: String = "",
    val message: String = "",
    val extensions: List<String> = emptyList(),
    val tests: Boolean? = null,
    val sentence: String = "",
)
