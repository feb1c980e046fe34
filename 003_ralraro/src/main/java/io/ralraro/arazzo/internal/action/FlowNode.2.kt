package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.NodeBase
import io.ralraro.arazzo.internal.parser.models.ArazzoObject

/**
 * Sealed, so a when over FlowNode must cover every wrapper.
 */
sealed interface FlowNode {
    fun applyTo(arazzoObject: ArazzoObject): ArazzoObject
    val node: NodeBase
}
