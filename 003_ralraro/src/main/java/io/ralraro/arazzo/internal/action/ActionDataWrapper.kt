/*
 * Adds one success or failure action, built from a decision node's data, to a single step of an
 * Arazzo document. applyTo chooses the branch from the node's slot. Each branch builds the action
 * object, then rebuilds the document with copy. Every workflow and step is left as it was, except
 * the step addressed by the node's parent and stepParent values.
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
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject

data class ActionDataWrapper(
    override val node: DecisionNode,
    val handle: String?
) : FlowNode {
    /**
     * Only ON_SUCCESS goes to the success list; every other slot value, not just a failure slot,
     * ends up in onFailure.
     */
    override fun applyTo(arazzo: ArazzoObject): ArazzoObject {
        return if (node.data.slot == DecisionSlot.ON_SUCCESS) applyOnSuccess(arazzo) else applyOnFailure(arazzo)
    }

    private fun applyOnSuccess(arazzo: ArazzoObject): ArazzoObject {
        // Name, target workflowId/stepId and criteria are copied straight from the node data,
        // while the type is mapped by its string value into the success-specific enum.
        val successAction = SuccessActionObject(
            name = node.data.name,
            type = SuccessActionType.fromValue(node.data.type.value),
            workflowId = node.data.workflowId,
            stepId = node.data.stepId,
            criteria = node.data.criteria
        )
        // Matching is by id equality: the workflow whose workflowId equals node.data.parent and,
        // inside it, the step whose stepId equals stepParent get the action. If nothing matches,
        // an equal document is returned; if several match, each one receives the action.
        return arazzo.copy(
            workflows = arazzo.workflows.map { workflow ->
                if (workflow.workflowId != node.data.parent) workflow else {
                    workflow.copy(
                        steps = workflow.steps.map { step ->
                            if (step.stepId != node.data.stepParent) step else {
                                // A missing onSuccess list counts as empty, and the new action is
                                // appended last, so earlier actions keep their order. Both step
                                // kinds are handled the same way, each through its own copy.
                                when (step) {
                                    is OpenApiStepObject -> step.copy(onSuccess = (step.onSuccess.orEmpty() + RefOrValue(successAction)))
                                    is AsyncApiStepObject -> step.copy(onSuccess = (step.onSuccess.orEmpty() + RefOrValue(successAction)))
                                }
                            }
                        }
                    )
                }
            }
        )
    }


    private fun applyOnFailure(arazzo: ArazzoObject): ArazzoObject {
        // Same flow as applyOnSuccess, but the type is mapped into the failure enum and the action
        // is appended to onFailure.
        val failureAction = FailureActionObject(
            name = node.data.name,
            type = FailureActionType.fromValue(node.data.type.value),
            workflowId = node.data.workflowId,
            stepId = node.data.stepId,
            criteria = node.data.criteria
        )
        return arazzo.copy(
            workflows = arazzo.workflows.map { workflow ->
                if (workflow.workflowId != node.data.parent) workflow else {
                    workflow.copy(
                        steps = workflow.steps.map { step ->
                            if (step.stepId != node.data.stepParent) step else {
                                when (step) {
                                    is OpenApiStepObject -> step.copy(onFailure = (step.onFailure.orEmpty() + RefOrValue(failureAction)))
                                    is AsyncApiStepObject -> step.copy(onFailure = (step.onFailure.orEmpty() + RefOrValue(failureAction)))
                                }
                            }
                        }
                    )
                }
            }
        )
    }
}
