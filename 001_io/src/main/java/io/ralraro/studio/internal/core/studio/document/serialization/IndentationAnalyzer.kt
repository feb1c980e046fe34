/*
 * Estimates the indentation a YAML document was written with by walking its node tree and
 * measuring how far each block value on a new line sits right of its key. Sequence and mapping
 * offsets go into separate lists on one IndentHints object, which then resolves them into a
 * SourceIndentation.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.SequenceNode
import java.util.Collections
import java.util.IdentityHashMap

internal object IndentationAnalyzer {
    fun computeIndentation(root: Node): SourceIndentation {
        val hints = IndentHints()
        // An identity set marks nodes already walked, so a node reached twice, as through an
        // alias, is measured once and a cyclic graph cannot recurse forever.
        collectIndentation(root, hints, Collections.newSetFromMap(IdentityHashMap()))
        return hints.resolve(root)
    }

    private fun collectIndentation(node: Node, hints: IndentHints, visited: MutableSet<Node>) {
        if (!visited.add(node)) return
        when (node) {
            is MappingNode -> {
                node.value.forEach { tuple ->
                    recordIndentation(node, tuple.keyNode, tuple.valueNode, hints)
                    collectIndentation(tuple.keyNode, hints, visited)
                    collectIndentation(tuple.valueNode, hints, visited)
                }
            }
            is SequenceNode -> node.value.forEach { child -> collectIndentation(child, hints, visited) }
            else -> Unit
        }
    }

    // Records the column offset of a block value that starts on a line below its key.
    private fun recordIndentation(mapping: MappingNode, keyNode: Node, valueNode: Node, hints: IndentHints) {
        if (mapping.flowStyle != DumperOptions.FlowStyle.BLOCK) return
        val keyStart = keyNode.startMark ?: return
        val keyEnd = keyNode.endMark ?: return
        val valueStart = valueNode.startMark ?: return
        if (valueStart.line <= keyEnd.line) return
        val indent = valueStart.column - keyStart.column
        // Sequences accept 0 because block dashes may sit in the key's column: a key at column 2
        // with "- a" at column 2 records 0, and at column 4 records 2; mappings need a positive
        // offset, and scalar values record nothing.
        when {
            valueNode is SequenceNode && valueNode.flowStyle == DumperOptions.FlowStyle.BLOCK && indent >= 0 ->
                hints.flowSamples.add(indent)
            valueNode is MappingNode && valueNode.flowStyle == DumperOptions.FlowStyle.BLOCK && indent > 0 ->
                hints.widthSamples.add(indent)
        }
    }
}
