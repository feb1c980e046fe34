/*
 * Orders a flow's edges by a depth-first walk from the Start node, so each edge comes before the
 * edges leaving its target. Edges into End are dropped, and edges from nodes not reachable from
 * Start never appear in the result.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.Edge

internal class EdgeWalker(val edges: List<Edge>) {

    private val edgesBySource: MutableMap<String, MutableList<Edge>> = mutableMapOf()
    private val orderedEdges = mutableListOf<Edge>()
    private val visitedNodes = linkedSetOf<String>()

    fun orderEdges(): List<Edge> {
        this.groupEdgesBySource(edges)
        this.visit(startNode = "Start")
        return orderedEdges.toList()
    }

    private fun groupEdgesBySource(edges: List<Edge>) {
        edgesBySource.clear()
        edges.filterNot { it.target == "End" }
            .groupBy { it.source }
            .forEach { (nodeId, edges) ->
                edgesBySource.getOrPut(nodeId) { mutableListOf() }.addAll(edges)
            }
    }

    // Depth-first walk that records outgoing edges of each node only on its first visit
    private fun visit(startNode: String) {
        // The visited set ends cycles: an edge back to a visited node is still recorded, but that
        // node's edges are not added a second time.
        if (!visitedNodes.add(startNode)) return
        val nodeEdges = edgesBySource[startNode].orEmpty()
        for (edge in nodeEdges) {
            orderedEdges.add(edge)
            visit(startNode = edge.target)
        }
    }
}
