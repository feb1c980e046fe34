/*
 * Adds the step held by a StepNode to the workflow named as its parent, returning a new
 * ArazzoObject in which every other workflow is left as it was. Before it is added, the step is
 * rebuilt according to its kind, so an OpenAPI or AsyncAPI step that is addressed by an operation
 * id carries no path alongside it.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.dto.StepNode
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.GraphQLStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.RpcStepObject
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.parser.models.step.WorkflowStepObject

data class StepDataWrapper(override val node: StepNode): FlowNode {
    override fun applyTo(arazzo: ArazzoObject): ArazzoObject {
        return arazzo.copy(workflows = arazzo.workflows.map { workflow ->
            if (workflow.workflowId != node.data.parent) return@map workflow
            // The step is appended after the existing steps, and an earlier step with the same
            // stepId is kept rather than replaced.
            workflow.copy(steps = workflow.steps + rebuildStepData())
        })
    }


    /**
     * Workflow steps are not rebuilt; they are passed to WorkflowStepObject.unsupportedError()
     * instead.
     */
    private fun rebuildStepData(): StepObject = when(val stepData = node.data.stepData) {
        // The path is kept only when the step is not addressed by an operation id
        is OpenApiStepObject -> stepData.copy(
            operationPath = if(stepData.operationId == null) stepData.operationPath else null
        )
        is AsyncApiStepObject -> stepData.copy(
            channelPath = if(stepData.operationId == null) stepData.channelPath else null
        )
        is RpcStepObject -> stepData
        is GraphQLStepObject -> stepData
        is WorkflowStepObject -> WorkflowStepObject.unsupportedError()
    }
}
