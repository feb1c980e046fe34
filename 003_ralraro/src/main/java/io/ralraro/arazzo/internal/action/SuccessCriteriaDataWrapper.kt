/*
 * Sets the criteria of one step, found first by its parent workflowId and then by its stepId, and
 * returns a copied ArazzoObject with every other workflow and step left as it was.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.DecisionNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.StepObject

data class SuccessCriteriaDataWrapper(
    override val node: DecisionNode
): FlowNode {
    override fun applyTo(arazzoObject: ArazzoObject): ArazzoObject {
        val workflows = arazzoObject.workflows.map { workflow ->
            if (workflow.workflowId != node.data.parent) return@map workflow

            workflow.copy(steps = workflow.steps.map stepsLoop@ { step ->
                if (step.stepId != node.data.stepParent) return@stepsLoop step
                // The node's list replaces the step's criteria outright rather than merging with
                // them, and every step in that workflow sharing the stepId receives it.
                updateCriteria(step)
            })
        }
        return arazzoObject.copy(workflows = workflows)
    }

    private fun updateCriteria(step: StepObject): StepObject {
        return when(step) {
            is OpenApiStepObject -> step.copy(criteria = node.data.criteria)
            is AsyncApiStepObject -> step.copy(criteria = node.data.criteria)
        }
    }
}
