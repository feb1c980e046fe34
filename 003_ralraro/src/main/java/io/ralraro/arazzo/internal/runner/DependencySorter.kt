package io.ralraro.arazzo.internal.runner

import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.core.pattern.ContractException

/**
 * Orders workflows using DFS and ensures dependencies are executed before dependants.
 *
 * Throws [ContractException] if a cycle is detected
 * or required dependency is missing; ensures the result is a valid topological order.
 */
class DependencySorter(private val workflows: List<ArazzoWorkflow>) {
    fun sortWorkflows(): List<ArazzoWorkflow> {
        val sorted = mutableListOf<ArazzoWorkflow>()
        val path = mutableListOf<String>()
        workflows.forEach { visit(it, sorted, path) }
        return sorted
    }

    private fun visit(workflow: ArazzoWorkflow, sorted: MutableList<ArazzoWorkflow>, path: MutableList<String>) {
        // Workflows already emitted are skipped, so a shared dependency appears once.
        if (workflow in sorted) return

        // path holds the ids on the current DFS stack, so meeting one again means a cycle, e.g. A
        // -> B -> A.
        if (workflow.workflowId in path) {
            throw ContractException("Cyclic dependency found: ${path.joinToString(" -> ")} -> ${workflow.workflowId}", workflow.workflowId)
        }
        path.add(workflow.workflowId)

        // Any unknown dependency id fails the whole sort, even when other workflows are fine.
        workflow.dependsOn.forEach { depId ->
            val depWorkflow =
                workflows.find { it.workflowId == depId }
                    ?: throw ContractException("Missing dependency: $depId for workflow ${workflow.workflowId}", workflow.workflowId)
            visit(depWorkflow, sorted, path)
        }

        path.remove(workflow.workflowId)
        // A workflow is added only after all its dependencies. Independent workflows keep their
        // input order.
        sorted.add(workflow)
    }
}
