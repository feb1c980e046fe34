/*
 * Adds one decision node to an Arazzo document as a success or failure action on a single step.
 * applyTo picks the branch from the node's slot. Each branch builds the action from node.data,
 * then rebuilds the workflow and step lists, replacing only the workflow whose workflowId equals
 * data.parent and, inside it, the step whose stepId equals data.stepParent. The input document is
 * left as it is, and a new copy is returned.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.DecisionNode
import io.ralraro.arazzo.internal.dto.DecisionSlot
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.FailureActionType
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.arazzo.internal.parser.models.SuccessActionType
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.GraphQLStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.RpcStepObject
import io.ralraro.arazzo.internal.parser.models.step.WorkflowStepObject

data class ActionDataWrapper(override val node: DecisionNode, val handle: String?): FlowNode {

    override fun applyTo(arazzo: ArazzoObject): ArazzoObject {
        // Only ON_SUCCESS yields a success action, and every other slot value falls through to the
        // failure path.
        if (node.data.slot == DecisionSlot.ON_SUCCESS) return addSuccessAction(arazzo)
        return addFailureAction(arazzo)
    }

    private fun addSuccessAction(arazzo: ArazzoObject): ArazzoObject {
        // The action fields come straight from node.data, and the type is mapped through its
        // string value, so this relies on SuccessActionType.fromValue accepting the node type's
        // value.
        val successAction = SuccessActionObject(
            name = node.data.name,
            type = SuccessActionType.fromValue(node.data.type.value),
            workflowId = node.data.workflowId,
            stepId = node.data.stepId,
            criteria = node.data.criteria,
        )

        // Workflows that don't match pass through unchanged. If several workflows share the parent
        // id, each one gets the action, and if none matches, the returned copy equals the input.
        val updatedWorkflows = arazzo.workflows.map { workflow ->
            if (workflow.workflowId != node.data.parent) return@map workflow

            val updatedSteps = workflow.steps.map { step ->
                if (step.stepId != node.data.stepParent) return@map step

                // The action goes after any existing ones, and a null list counts as empty, so
                // null becomes [action] and [a] becomes [a, action]. Workflow steps go to
                // WorkflowStepObject.unsupportedError instead of receiving the action.
                when (step) {
                    is OpenApiStepObject -> step.copy(onSuccess = (step.onSuccess ?: emptyList()) + RefOrValue(successAction))
                    is AsyncApiStepObject -> step.copy(onSuccess = (step.onSuccess ?: emptyList()) + RefOrValue(successAction))
                    is RpcStepObject -> step.withOnSuccess((step.onSuccess ?: emptyList()) + RefOrValue(successAction))
                    is GraphQLStepObject -> step.copy(onSuccess = (step.onSuccess ?: emptyList()) + RefOrValue(successAction))
                    is WorkflowStepObject -> WorkflowStepObject.unsupportedError()
                }
            }
            // The workflow is copied even when no step matched, so the rebuilt steps list is then
            // equal to the old one.
            workflow.copy(steps = updatedSteps)
        }
        return arazzo.copy(workflows = updatedWorkflows)
    }

    /**
     * Mirrors addSuccessAction but builds a FailureActionObject and appends it to onFailure,
     * matching on parent and stepParent in the same way.
     */
    private fun addFailureAction(arazzo: ArazzoObject): ArazzoObject {
        val failureAction = FailureActionObject(
            name = node.data.name,
            type = FailureActionType.fromValue(node.data.type.value),
            workflowId = node.data.workflowId,
            stepId = node.data.stepId,
            criteria = node.data.criteria,
        )

        val updatedWorkflows = arazzo.workflows.map { workflow ->
            if (workflow.workflowId != node.data.parent) return@map workflow

            val updatedSteps = workflow.steps.map { step ->
                if (step.stepId != node.data.stepParent) return@map step

                when (step) {
                    is OpenApiStepObject -> step.copy(onFailure = (step.onFailure ?: emptyList()) + RefOrValue(failureAction))
                    is AsyncApiStepObject -> step.copy(onFailure = (step.onFailure ?: emptyList()) + RefOrValue(failureAction))
                    is RpcStepObject -> step.withOnFailure((step.onFailure ?: emptyList()) + RefOrValue(failureAction))
                    is GraphQLStepObject -> step.copy(onFailure = (step.onFailure ?: emptyList()) + RefOrValue(failureAction))
                    is WorkflowStepObject -> WorkflowStepObject.unsupportedError()
                }
            }
            workflow.copy(steps = updatedSteps)
        }
        return arazzo.copy(workflows = updatedWorkflows)
    }

}
