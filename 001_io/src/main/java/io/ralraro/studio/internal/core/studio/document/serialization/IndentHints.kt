/*
 * Turns collected indentation samples into a SourceIndentation for a node; a block-style sequence
 * node, or an empty flowSamples list, always gets a sequence indent of 0.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.SequenceNode

internal class IndentHints(
    val widthSamples: MutableList<Int> = mutableListOf(),
    val flowSamples: MutableList<Int> = mutableListOf()
) {
    fun resolve(node: Node): SourceIndentation {
        val sequenceIndent = when {
            node is SequenceNode && node.flowStyle == DumperOptions.FlowStyle.BLOCK -> 0
            flowSamples.isEmpty() -> 0
            else -> modeOrDefault(flowSamples, 2).coerceIn(0, 9)
        }
        // The mapping width comes from modeOrDefault over widthSamples with default argument 2,
        // clamped to 1..10, while a non-zero sequence indent is clamped to 0..9.
        return SourceIndentation(modeOrDefault(widthSamples, 2).coerceIn(1, 10), sequenceIndent)
    }
}
