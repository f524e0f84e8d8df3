/*
 * Pairs a list of diagram nodes with a list of diagram edges.
 */
package com.altatix.codereview.briefing.diagram

class DiagramSide(
    val nodes: List<DiagramNode>,
    val edges: List<DiagramEdge>,
)
