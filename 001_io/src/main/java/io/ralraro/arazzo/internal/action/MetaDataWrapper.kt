/*
 * Applies the Start node's metadata to the document, replacing version, info, source descriptions
 * and components instead of merging them with earlier values.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.CircleNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.InfoObject

data class MetaDataWrapper(override val node: CircleNode): FlowNode {
    override fun applyTo(document: ArazzoObject): ArazzoObject {
        // When info is null, each inner fallback also sees null, so the result is title "Arazzo
        // Workflow", version "1.0.0" and no description; components are overwritten even when they
        // are null.
        return document.copy(
            arazzo = node.data.arazzo ?: "1.0.0",
            info = node.data.info ?: InfoObject(title = node.data.info?.title ?: "Arazzo Workflow", version = node.data.info?.version ?: "1.0.0", description = node.data.info?.description),
            sourceDescriptions = node.data.sourceDescriptions.orEmpty(),
            components = node.data.components
        )
    }
}
