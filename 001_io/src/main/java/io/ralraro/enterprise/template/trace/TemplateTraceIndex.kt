/*
 * Immutable pointer-to-trace map; each change returns a new copy.
 */
package io.ralraro.enterprise.template.trace

import com.fasterxml.jackson.core.JsonPointer

data class TemplateTraceIndex<N>(
    val nodes: Map<JsonPointer, TemplateNodeTrace<N>> = emptyMap(),
) {
    fun nodeAt(pointer: JsonPointer): TemplateNodeTrace<N>? = nodes[pointer]

    fun withNode(node: TemplateNodeTrace<N>): TemplateTraceIndex<N> {
        // An existing entry at the same pointer is replaced.
        return copy(nodes = nodes + (node.pointer to node))
    }

    fun merge(other: TemplateTraceIndex<N>): TemplateTraceIndex<N> {
        // On shared pointers, other's entries win.
        return copy(nodes = nodes + other.nodes)
    }
}
