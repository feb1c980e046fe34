/*
 * Appends the node's workflow as the last entry of a copied ArazzoObject, with no check for an
 * existing workflowId.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject

data class WorkflowDataWrapper(
    override val node: WorkflowNode
): FlowNode {
    override fun applyTo(arazzoObject: ArazzoObject): ArazzoObject {
        return arazzoObject.copy(workflows = arazzoObject.workflows + node.data)
    }
}
