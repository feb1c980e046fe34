/*
 * Builds, for each workflow, one branch record per success or failure action of each step, and
 * tags it with the step ids that the step depends on. Those ids are the earlier steps of the same
 * workflow plus every step reached from this step through goto or retry actions. The walk works on
 * ids qualified as workflowId.stepId, and the workflow part is stripped before the ids are stored.
 */
package io.ralraro.arazzo.internal.correlation

import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.parser.models.step.StepObject

internal class WorkflowDependencies(private val arazzo: ArazzoObject) {
    fun dependenciesByWorkflow(): Map<String, List<WorkflowBranch>> =
        arazzo.workflows.associate { it.workflowId to workflowDependencies(it) }

    private fun workflowDependencies(workflow: WorkflowObject): List<WorkflowBranch> =
        workflow.steps.flatMap { stepDependencies(workflow, it) }

    private fun stepDependencies(workflow: WorkflowObject, step: StepObject): List<WorkflowBranch> {
        val successActions = step.resolveSuccessActions(arazzo)
        val failureActions = step.resolveFailureActions(arazzo)
        // Dropping the workflow prefix merges same-named steps from different workflows into one
        // id. The set also holds the step's own id, because the walk marks its start as visited.
        val ids = dependencyIds(workflow, step).map { splitQualifiedId(it).second }.toSet()
        return successActions.map { WorkflowBranch(step.stepId, it.name, ids) } +
            failureActions.map { WorkflowBranch(step.stepId, it.name, ids) }
    }

    private fun dependencyIds(workflow: WorkflowObject, step: StepObject): Set<String> {
        val preceding = precedingStepIds(workflow, step)
        val jumps = closeOverDependencies(workflow, step, preceding)
        return preceding + jumps
    }

    private fun precedingStepIds(workflow: WorkflowObject, step: StepObject): Set<String> {
        val index = workflow.steps.indexOfFirst { it.stepId == step.stepId }
        // Only steps before the first one with a matching id are kept: for steps a, b and c in
        // workflow w, step c yields w.a and w.b.
        return workflow.steps.take(index).map { "${workflow.workflowId}.${it.stepId}" }.toSet()
    }

    // Walks goto/retry targets starting at the given step, collecting every qualified step id reached.
    private fun closeOverDependencies(
        workflow: WorkflowObject,
        step: StepObject,
        initial: Set<String>,
    ): Set<String> {
        val visited = initial.toMutableSet()
        val queue = mutableListOf("${workflow.workflowId}.${step.stepId}")
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // The preceding steps are seeded into visited, so the walk never expands them and
            // follows only jumps from this step onward.
            if (id in visited) continue
            visited += id
            val (workflowId, stepId) = splitQualifiedId(id)
            // A target naming an unknown workflow or step stays in the result but is not expanded.
            val target = findStep(workflowId, stepId) ?: continue
            queue += jumpTargetIds(target, workflowId).filter { it !in visited }
        }
        return visited
    }

    private fun jumpTargetIds(step: StepObject, workflowId: String): List<String> {
        val actions = step.resolveSuccessActions(arazzo) + step.resolveFailureActions(arazzo)
        return actions
            .filter { it.type.name in setOf("goto", "retry") }
            .mapNotNull { action ->
                action.stepId?.let { "${action.workflowId ?: workflowId}.$it" }
            }
    }

    private fun findStep(workflowId: String, stepId: String): StepObject? =
        arazzo.workflows.firstOrNull { it.workflowId == workflowId }
            ?.steps?.firstOrNull { it.stepId == stepId }

    private fun splitQualifiedId(id: String): Pair<String, String> {
        // With limit 2 only the first dot splits, so "w.s.x" becomes w and s.x.
        val parts = id.split(".", limit = 2)
        require(parts.size == 2) { "Invalid qualified step ID format: $id" }
        return parts[0] to parts[1]
    }
}
