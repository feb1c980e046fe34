/*
 * Sets the success criteria of one step, found first by workflow id and then by step id, to the
 * criteria held by a DecisionNode. applyTo returns a copied ArazzoObject and leaves every other
 * workflow and step as it was.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.DecisionNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.GraphQLStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.RpcStepObject
import io.ralraro.arazzo.internal.parser.models.step.WorkflowStepObject

data class SuccessCriteriaDataWrapper(override val node: DecisionNode): FlowNode {
    override fun applyTo(arazzo: ArazzoObject): ArazzoObject {
        return arazzo.copy(workflows = arazzo.workflows.map { workflow ->
            if (workflow.workflowId != node.data.parent) return@map workflow
            workflow.copy(steps = workflow.steps.map { step ->
                if (step.stepId != node.data.stepParent) return@map step
                // Existing criteria are replaced, not merged. RPC steps are updated through
                // withSuccessCriteria rather than copy, and workflow steps are passed to
                // WorkflowStepObject.unsupportedError().
                when (step) {
                    is OpenApiStepObject -> step.copy(successCriteria = node.data.criteria)
                    is AsyncApiStepObject -> step.copy(successCriteria = node.data.criteria)
                    is GraphQLStepObject -> step.copy(successCriteria = node.data.criteria)
                    is RpcStepObject -> step.withSuccessCriteria(node.data.criteria)
                    is WorkflowStepObject -> WorkflowStepObject.unsupportedError()
                }
            })
        })
    }

}
