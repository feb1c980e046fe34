/*
 * Merges the resolvers built by each ArazzoWorkflow in the group into one Resolver holding all
 * their patterns; resolveSteps returns a new group instead of changing this one.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.attempt

class ActionGroup(val steps: List<ArazzoWorkflow>) {
    val workflows: List<ArazzoWorkflow> get() = steps

    fun resolveSteps(): ActionGroup {
        return ActionGroup(steps.map { it.withResolvedSteps() })
    }

    private fun resolverOf(workflow: ArazzoWorkflow): Resolver = workflow.createResolver()

    private fun mergeResolvers(group: ActionGroup): Resolver {
        return Resolver(
            newPatterns = group.steps.map {
                attempt(breadCrumb = it.workflowId) { resolverOf(it) }
            }.flatMap { it.newPatterns.entries }.associate { it.toPair() }
        )
    }

    fun buildResolver(): Resolver = attempt("ARAZZO-SPEC.WORKFLOW") {
        mergeResolvers(this)
    }
}
