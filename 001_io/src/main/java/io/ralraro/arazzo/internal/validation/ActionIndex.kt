/*
 * Maps each step id to a set of names from StepDependencyResolver for one workflow; a step id
 * without an entry yields an empty set.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.step.ArazzoWorkflow

class ActionIndex private constructor(private val actionsByStep: Map<String, Set<String>>) {
    fun actionsFor(stepId: String): Set<String> = actionsByStep[stepId].orEmpty()

    companion object Factory {
        fun forWorkflow(workflow: ArazzoWorkflow): ActionIndex {
            return ActionIndex(StepDependencyResolver(workflow).stepDependencies())
        }
    }
}
