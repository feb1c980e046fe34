/*
 * Appends one step to the workflow whose workflowId equals the step's parent, returning a new
 * ArazzoObject built with copy instead of changing the one passed in. Before the step is added,
 * its path is dropped when an operationId is set.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.StepNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.StepObject

data class StepDataWrapper(
    override val node: StepNode
): FlowNode {
    override fun applyTo(arazzoObject: ArazzoObject): ArazzoObject {
        val workflows = arazzoObject.workflows.map { workflow ->
            if (workflow.workflowId != node.data.parent) return@map workflow
            // The step goes last in the list; if no workflowId matches, every workflow comes back
            // as it was and the step is not added anywhere.
            workflow.copy(steps = (workflow.steps + buildStepCopy()))
        }
        return arazzoObject.copy(workflows = workflows)
    }

    // The path is kept only when the step is not addressed by an operationId
    private fun buildStepCopy(): StepObject {
        val hasOperationId = node.data.stepData.operationId != null
        return when (val stepData = node.data.stepData) {
            is OpenApiStepObject -> stepData.copy(operationPath = stepData.operationPath.takeIf { !hasOperationId })
            is AsyncApiStepObject -> stepData.copy(channelPath = stepData.channelPath.takeIf { !hasOperationId })
        }
    }
}
