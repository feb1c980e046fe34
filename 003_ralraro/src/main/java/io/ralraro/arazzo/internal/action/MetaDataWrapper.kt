/*
 * Copies the start circle node's metadata onto the document, replacing its arazzo version, info,
 * source descriptions and components while leaving workflows as they were.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.CircleNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.InfoObject

data class MetaDataWrapper(
    override val node: CircleNode,
) : FlowNode {
    /**
     * These fields are overwritten, not merged, so whatever earlier wrappers in the fold put there
     * is lost. Without info, the fallback has title Arazzo Workflow, version 1.0.0 and no
     * description.
     */
    override fun applyTo(arazzo: ArazzoObject): ArazzoObject =
        arazzo.copy(
            arazzo = node.data.arazzo ?: "1.0.0",
            info =
                node.data.info
                    ?: InfoObject(
                        title = node.data.info?.title ?: "Arazzo Workflow",
                        version = node.data.info?.version ?: "1.0.0",
                        description = node.data.info?.description,
                    ),
            sourceDescriptions = node.data.sourceDescriptions ?: emptyList(),
            components = node.data.components,
        )
}
