/*
 * Gathers nodes and edges in insertion order and wraps them in a definition without outputs.
 */
package io.ralraro.arazzo.internal.dto

class ArazzoDefinitionBuilder {
    private val nodes: MutableList<NodeBase> = mutableListOf()
    private val edges: MutableList<Edge> = mutableListOf()

    fun add(node: NodeBase) {
        nodes.add(node)
    }

    fun add(edge: Edge) {
        edges.add(edge)
    }

    /**
     * Only the other definition's nodes and edges are copied, so its outputs are dropped.
     * Duplicates are kept.
     */
    fun add(other: ArazzoDefinition) {
        nodes.addAll(other.nodes)
        edges.addAll(other.edges)
    }

    /**
     * The built definition holds these same lists, so later add calls also show up in it.
     */
    fun build(): ArazzoDefinition {
        return ArazzoDefinition(
            nodes = nodes,
            edges = edges
        )
    }
}
