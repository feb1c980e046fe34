package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.profile2.ProfileBindingContext

/**
 * Carries the step id, its source name and the workflow id into profile binding.
 */
fun StepContext.buildStep(workflow: ArazzoWorkflow): ProfileBindingContext {
    return ProfileBindingContext(
        stepId = this.stepId,
        apiName = this.apiData.apiName,
        workflowId = workflow.workflowId
    )
}

object StepConverter {
    fun buildStep(step: StepContext, workflow: ArazzoWorkflow): ProfileBindingContext = step.buildStep(workflow)
}
