package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.Edge

/**
 * Collects the edges reachable from `Start` in depth-first order.
 *
 * The walk starts at `Start` and records edges as they are discovered,
 * avoiding revisiting nodes when cycles occur. Edges leading to `End` are skipped.
 */
internal class EdgeOrdering(val edges: List<Edge>) {
    private val edgesBySource = mutableMapOf<String, MutableList<Edge>>()
    private val ordered = mutableListOf<Edge>()
    private val visited = mutableSetOf<String>()

    fun reachableEdges(): List<Edge> {
        groupBySource(edges)
        visit("Start")
        return ordered.toList()
    }

    private fun groupBySource(edges: List<Edge>) {
        edgesBySource.clear()
        edges.filterNot { it.target == "End" }
            .groupBy { it.source }
            .forEach { (source, group) -> edgesBySource[source] = group.toMutableList() }
    }

    private fun visit(source: String) {
        // Returns early for a node already expanded, so cycles terminate and each node's outgoing
        // edges are recorded once.
        if (!visited.add(source)) return
        val outgoing = edgesBySource[source].orEmpty()
        for (edge in outgoing) {
            // The edge is recorded before recursing, giving discovery order; edges into already
            // visited nodes are still recorded.
            ordered.add(edge)
            visit(edge.target)
        }
    }
}
