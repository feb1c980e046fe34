/*
 * Builds a ProfileBindingContext from a step's id, its source API name and the workflow's id;
 * StepConverter only delegates to the extension function.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.profile2.ProfileBindingContext

fun StepContext.buildStep(workflow: ArazzoWorkflow): ProfileBindingContext {
    return ProfileBindingContext(
        step = this.stepId,
        source = this.apiData.apiName,
        workflow = workflow.workflowId
    )
}

object StepConverter {
    fun buildStep(step: StepContext, workflow: ArazzoWorkflow): ProfileBindingContext = step.buildStep(workflow)
}
