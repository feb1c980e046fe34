/*
 * Appends the workflow held by a WorkflowNode to the end of the document's workflows, without
 * checking whether a workflow with the same id already exists.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject

data class WorkflowDataWrapper(override val node: WorkflowNode): FlowNode {
    override fun applyTo(arazzo: ArazzoObject): ArazzoObject {
        return arazzo.copy(workflows = arazzo.workflows + node.data)
    }

}
