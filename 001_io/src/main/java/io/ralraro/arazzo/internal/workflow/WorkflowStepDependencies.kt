/*
 * Builds, for each workflow in the document, a list of branches: one per resolved success or
 * failure action of each step, tagged with the steps that step depends on. Those are the steps
 * listed before it in its workflow plus every step reachable from it through goto or retry
 * actions, walked breadth-first even across workflows. Steps are tracked as "workflowId.stepId"
 * strings and cut to the bare step id for the branch.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.parser.models.step.StepObject

class WorkflowStepDependencies(
    private val document: ArazzoObject
) {

    /**
     * If two workflows share an id, associate keeps only the later one's list.
     */
    fun dependenciesByWorkflow() = document.workflows.associate {
        it.workflowId to collectStepReferences(it)
    }

    private fun collectStepReferences(workflow: WorkflowObject): List<WorkflowBranch> {
        return workflow.steps.flatMap { stepReferences(workflow, it) }
    }

    private fun stepReferences(
        workflow: WorkflowObject,
        step: StepObject
    ): List<WorkflowBranch> {
        val successActions = step.resolveSuccessActions(document)
        val failureActions = step.resolveFailureActions(document)
        // The step itself is always included. Example: workflow w with steps a, b, c where b gotos
        // c; for b this gives {a, b, c}.
        val depensOn = transitiveDependencies(workflow, step)
            .map { splitQualifiedStepId(it).second }
            .toSet()

        return buildList {
            successActions.forEach { add(WorkflowBranch(step.stepId, it.name, depensOn)) }
            failureActions.forEach { add(WorkflowBranch(step.stepId, it.name, depensOn)) }
        }
    }

    private fun transitiveDependencies(
        workflow: WorkflowObject,
        step: StepObject
    ): Set<String> {
        val sequentialStepIds = precedingStepIds(workflow, step)
        val reachable = collectReachableSteps(workflow, step, sequentialStepIds)
        return sequentialStepIds + reachable
    }

    private fun precedingStepIds(
        workflow: WorkflowObject,
        step: StepObject
    ): Set<String> {
        // Matches by id, so with duplicate step ids the first occurrence's position decides which
        // steps count as preceding.
        val stepIndex = workflow.steps.indexOfFirst { it.stepId == step.stepId }
        return workflow.steps
            .take(stepIndex)
            .map { "${workflow.workflowId}.${it.stepId}" }
            .toSet()
    }

    // Breadth-first walk over the goto/retry targets starting from the given step
    private fun collectReachableSteps(
        workflow: WorkflowObject,
        initialStep: StepObject,
        visited: Set<String>
    ): Set<String> {
        // Seeding with the preceding steps stops the walk from expanding them again, while keeping
        // them in the result.
        val reachable = visited.toMutableSet()
        val queue =
            mutableListOf("${workflow.workflowId}.${initialStep.stepId}")

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()

            // A target can be queued twice before it is visited; this check expands each once and
            // ends cycles.
            if (reachable.contains(current)) continue

            reachable.add(current)
            val (workflowId, stepId) = splitQualifiedStepId(current)
            // Targets naming an unknown workflow or step stay in the result but are not expanded.
            val step = findStep(workflowId, stepId) ?: continue

            val transitions = findJumpTargets(step, workflowId)
            queue.addAll(transitions.filterNot(reachable::contains))
        }

        return reachable
    }

    private fun findJumpTargets(step: StepObject, workflowId: String): List<String> {
        val successActions = step.resolveSuccessActions(document)
        val failureActions = step.resolveFailureActions(document)
        return (successActions + failureActions).filter {
            // A target without a workflowId stays in the current workflow; stepId c in workflow w
            // gives w.c. Actions without a stepId are dropped.
            setOf("goto", "retry").contains(it.actionType.value)
        }.mapNotNull { flow ->
            flow.stepId?.let { id ->
                "${flow.workflowId ?: workflowId}.$id"
            }
        }
    }

    private fun findStep(workflowId: String, stepId: String): StepObject? {
        return document.workflows
            .firstOrNull { it.workflowId == workflowId }
            ?.steps
            ?.firstOrNull { it.stepId == stepId }
    }

    private fun splitQualifiedStepId(qualified: String): Pair<String, String> {
        // Splits at the first dot only, so w.s.x gives w and s.x; a string with no dot fails the
        // require.
        val parts = qualified.split(".", limit = 2)
        require(parts.size == 2) { "Invalid qualified step ID format: $qualified" }
        return parts[0] to parts[1]
    }
}
