/*
 * Produces a dependency-first order by depth-first search. sorted collects finished workflows, and
 * path holds the ids on the current recursion chain so that cycles can be found.
 */
package io.ralraro.arazzo.internal.flow

import io.ralraro.arazzo.internal.async.Workflow
import io.ralraro.core.pattern.ContractException

/*
Orders the workflows so that each one comes after the workflows it depends on.
Fails on cyclic or missing dependencies.
*/
class WorkflowOrderer(private val workflows: List<Workflow>) {
    fun sort(): List<Workflow> {
        val sorted = mutableListOf<Workflow>()
        val path = mutableListOf<String>()

        for (workflow in workflows) {
            visit(workflow, sorted, path)
        }
        return sorted
    }

    private fun visit(workflow: Workflow, sorted: MutableList<Workflow>, path: MutableList<String>) {
        if (sorted.contains(workflow)) return
        // For [A dependsOn B, B] the result is [B, A]. If A and B depend on each other, visiting
        // A, then B, then A again throws "Cyclic dependency found: A -> B -> A".
        if (path.contains(workflow.workflowId)) {
            throw ContractException(breadCrumb = workflow.workflowId, errorMessage = "Cyclic dependency found: ${path.joinToString(" -> ")} -> ${workflow.workflowId}")
        }

        path.add(workflow.workflowId)

        for (dep in workflow.dependsOn) {
            // Lookup is by id in the input list, and the first match wins.
            val depWorkflow = workflows.find { it.workflowId == dep }
                ?: throw ContractException(breadCrumb = workflow.workflowId, errorMessage = "Missing dependency: $dep for workflow ${workflow.workflowId}")
            visit(depWorkflow, sorted, path)
        }

        path.remove(workflow.workflowId)
        sorted.add(workflow)
    }
}
