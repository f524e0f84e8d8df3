/*
 * Holds one diagram node with its label, type, optional group, source position and facts.
 */
package com.altatix.codereview.briefing.diagram

class DiagramNode(
    val id: String,
    val label: String,
    val type: String,
    val group: String?,
    val file: String,
    val line: Int,
    val facts: Map<String, String>,
)
