/*
 * Holds one labeled diagram edge, given as from and to strings.
 */
package com.altatix.codereview.briefing.diagram

class DiagramEdge(
    val from: String,
    val to: String,
    val label: String,
)
