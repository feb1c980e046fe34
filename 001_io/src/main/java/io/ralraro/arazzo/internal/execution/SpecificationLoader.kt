/*
 * Orders workflows so that each one comes after every workflow it depends on, using a depth-first
 * search. visitStep recurses into a workflow's dependencies before adding the workflow itself. The
 * visiting list tracks the current path so that cycles can be detected. An unknown dependency ID
 * or a cycle raises ContractException.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.core.pattern.ContractException

class SpecificationLoader(private val steps: List<ArazzoWorkflow>) {
    fun sortByDependencies(): List<ArazzoWorkflow> {
        val sorted = mutableListOf<ArazzoWorkflow>()
        val visiting = mutableListOf<String>()

        steps.forEach { step -> visitStep(step, sorted, visiting) }

        return sorted
    }

    private fun visitStep(step: ArazzoWorkflow, sorted: MutableList<ArazzoWorkflow>, visiting: MutableList<String>) {
        // A workflow that was already emitted is skipped, so a shared dependency appears once.
        if (sorted.contains(step)) return

        // An ID still on the path means a cycle: if A depends on B and B on A, the message reads
        // "A -> B -> A".
        if (visiting.contains(step.workflowId)) {
            throw ContractException("Cyclic dependency found: ${visiting.joinToString(" -> ")} -> ${step.workflowId}", step.workflowId)
        }

        visiting.add(step.workflowId)

        step.dependsOn.forEach { dependencyId ->
            val dependency = steps.find { it.workflowId == dependencyId }
                ?: throw ContractException("Missing dependency: $dependencyId for workflow ${step.workflowId}", step.workflowId)

            visitStep(dependency, sorted, visiting)
        }

        // Removing the ID before adding the workflow means a later path that reaches it again is
        // not mistaken for a cycle.
        visiting.remove(step.workflowId)
        sorted.add(step)
    }
}
