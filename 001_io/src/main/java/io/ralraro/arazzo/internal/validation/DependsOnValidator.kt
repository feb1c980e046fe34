/*
 * Checks the dependsOn entries of Arazzo workflows and steps against the identifiers known for one
 * document. The secondary constructor gathers workflow ids and sourceDescription names from the
 * loaded spec, and step ids per workflow from the action group. The two public methods walk a
 * dependsOn list with each entry's index. They route each entry by its shape, either a plain id or
 * a $-prefixed expression matched by one of three anchored patterns, and combine the non-null
 * failures into one Result. Each failure carries breadcrumbs naming the entry index and the owning
 * step or workflow.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.step.ActionGroup
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.core.Result

/**
 * Holds only sets of ids, so every check is a membership test, and the primary constructor lets
 * callers supply these sets directly.
 */
class DependsOnValidator(
    private val workflowIds: Set<String>,
    private val sourceDescriptionNames: Set<String>,
    private val stepIdsByWorkflow: Map<String, Set<String>>
) {
    /**
     * stepIdsByWorkflow comes from the action group, not from spec.workflows, so a workflow has an
     * entry only if the action group lists steps for it; associate keeps the last entry when two
     * share a workflowId.
     */
    constructor(spec: ArazzoSpecLoader, actionGroup: ActionGroup) : this(
        spec.spec.workflows.map { it.workflowId }.toSet(),
        spec.spec.sourceDescriptions.map { it.name }.toSet(),
        actionGroup.steps.associate { asr -> asr.workflowId to asr.steps.map { it.stepId }.toSet() }
    )

    companion object {
        // Each segment is [^.]+, so names containing a dot never match; for example
        // $sourceDescriptions.petStore.login gives group 1 petStore and group 2 login, while
        // ${'$'} places a regex-escaped literal dollar inside the raw string.
        private val WORKFLOW_DEPENDSON_PATTERN = """^\${'$'}sourceDescriptions\.([^.]+)\.([^.]+)$""".toRegex()
        // Matches $workflows.<workflowId>.steps.<stepId>, capturing the workflow id as group 1 and
        // the step id as group 2.
        private val STEP_DEPENDSON_WORKFLOW_PATTERN = """^\${'$'}workflows\.([^.]+)\.steps\.([^.]+)$""".toRegex()
        // Captures three segments: the source name, the workflowId and the stepId.
        private val STEP_DEPENDSON_SOURCE_PATTERN = """^\${'$'}sourceDescriptions\.([^.]+)\.([^.]+)\.steps\.([^.]+)$""".toRegex()
    }

    /**
     * Each entry is checked together with its list index; entries that pass yield null and are
     * dropped before the results are combined.
     */
    fun validateWorkflowDependsOn(workflow: ArazzoWorkflow): Result =
        workflow.dependsOn.collectResults { value ->
            checkWorkflowDependsOnReference(workflow, value)
        }

    fun validateStepDependsOn(workflow: ArazzoWorkflow, step: ArazzoStep): Result {
        // A workflow with no entry in the map gets an empty set, so every plain stepId reference
        // in it is reported as missing.
        val knownStepIds = stepIdsByWorkflow[workflow.workflowId].orEmpty()
        // A null dependsOn list is treated like an empty one.
        return step.dependsOn.orEmpty().collectResults { value ->
            checkStepDependsOnReference(knownStepIds, step, workflow, value)
        }
    }

    /**
     * mapNotNull keeps only failures, so the combined Result is built from problems alone.
     */
    private fun List<String>.collectResults(check: (IndexedValue<String>) -> Result?): Result =
        Result.fromResults(withIndex().mapNotNull { check(it) })

    /**
     * Adds, in call order, the entry index, DEPENDS-ON, the stepId and STEP as breadcrumbs on the
     * failure.
     */
    private fun IndexedValue<String>.fail(step: ArazzoStep, message: String): Result =
        Result.Failure(message)
            .breadCrumb(this.index.toString())
            .breadCrumb("DEPENDS-ON")
            .breadCrumb(step.stepId)
            .breadCrumb("STEP")

    /**
     * Uses the same breadcrumb sequence as the step variant, but with the workflowId and WORKFLOW.
     */
    private fun IndexedValue<String>.fail(workflow: ArazzoWorkflow, message: String): Result =
        Result.Failure(message)
            .breadCrumb(this.index.toString())
            .breadCrumb("DEPENDS-ON")
            .breadCrumb(workflow.workflowId)
            .breadCrumb("WORKFLOW")

    private fun checkWorkflowDependsOnReference(workflow: ArazzoWorkflow, value: IndexedValue<String>): Result? {
        // Anything not starting with $ is taken as a local workflowId, so a value like
        // sourceDescriptions.x.y without the dollar is reported as a missing workflow rather than
        // as a bad format.
        return when {
            !value.value.startsWith("$") && value.value in workflowIds -> null

            !value.value.startsWith("$") -> value.fail(
                workflow,
                """
                    Workflow dependsOn reference "${value.value}" not found.
                    Add workflow "${value.value}" or fix typo.
                    """.trimIndent()
            )

            WORKFLOW_DEPENDSON_PATTERN.matches(value.value) -> checkWorkflowSourceDescriptionReference(workflow, value)

            else -> value.fail(
                workflow,
                """
                    Invalid workflow dependsOn reference "${value.value}".
                    Expected one of:
                    - direct workflowId for current document
                    - ${'$'}sourceDescriptions.<name>.<workflowId> for workflow in another Arazzo document
                    """.trimIndent()
            )
        }
    }

    private fun checkWorkflowSourceDescriptionReference(workflow: ArazzoWorkflow, value: IndexedValue<String>): Result? {
        // This is reached only after matches succeeded, so the elvis branch only guards direct
        // calls.
        val match = WORKFLOW_DEPENDSON_PATTERN.matchEntire(value.value)
            ?: return value.fail(workflow, "Invalid workflow dependsOn reference format.")

        // Only the source name is looked up; group 2, the workflowId, is not compared with
        // anything here.
        val sourceName = match.groupValues[1]
        if (sourceName in sourceDescriptionNames) return null

        // The available names are sorted so the message does not depend on set iteration order.
        return value.fail(
            workflow,
            """
            Workflow dependsOn sourceDescription "$sourceName" not found for reference "${value.value}".
            Available sourceDescriptions: ${sourceDescriptionNames.sorted().joinToString(", ")}
            """.trimIndent()
        )
    }

    private fun checkStepDependsOnReference(
        knownStepIds: Set<String>,
        step: ArazzoStep,
        workflow: ArazzoWorkflow,
        value: IndexedValue<String>
    ): Result? {
        return when {
            // For example, inside workflow w1, dependsOn "login" passes only if
            // stepIdsByWorkflow[w1] contains login.
            !value.value.startsWith("$") -> {
                if (value.value in knownStepIds) null
                else value.fail(
                    step,
                    """
                        Step dependsOn reference "${value.value}" not found in workflow "${workflow.workflowId}".
                        Expected stepId from current workflow.
                        """.trimIndent()
                )
            }

            // At most one of the two step patterns can match, since one starts with $workflows and
            // the other with $sourceDescriptions.
            STEP_DEPENDSON_WORKFLOW_PATTERN.matches(value.value) ->
                checkStepWorkflowReference(step, value)

            STEP_DEPENDSON_SOURCE_PATTERN.matches(value.value) ->
                checkStepSourceDescriptionReference(step, value)

            else -> value.fail(
                step,
                """
                    Invalid step dependsOn reference "${value.value}".
                    Expected one of:
                    - direct stepId for current workflow
                    - ${'$'}workflows.<workflowId>.steps.<stepId>
                    - ${'$'}sourceDescriptions.<name>.<workflowId>.steps.<stepId>
                    """.trimIndent()
            )
        }
    }

    private fun checkStepWorkflowReference(step: ArazzoStep, value: IndexedValue<String>): Result? {
        val match = STEP_DEPENDSON_WORKFLOW_PATTERN.matchEntire(value.value)
            ?: return value.fail(step, "Invalid step dependsOn reference format.")

        val targetWorkflowId = match.groupValues[1]
        val targetStepId = match.groupValues[2]
        // This lookup uses stepIdsByWorkflow, not workflowIds, so a workflow declared in the spec
        // but absent from the action group is reported as not found.
        val targetWorkflowSteps = stepIdsByWorkflow[targetWorkflowId]

        // For example, $workflows.w2.steps.s5 fails as workflow-not-found if w2 has no entry,
        // fails as step-not-found if w2's set lacks s5, and passes otherwise.
        return if (targetWorkflowSteps == null) {
            value.fail(
                step,
                """
                Step dependsOn workflow "$targetWorkflowId" not found for reference "${value.value}".
                """.trimIndent()
            )
        } else if (targetStepId !in targetWorkflowSteps) {
            value.fail(
                step,
                """
                Step dependsOn step "$targetStepId" not found in workflow "$targetWorkflowId" for reference "${value.value}".
                """.trimIndent()
            )
        } else {
            null
        }
    }

    private fun checkStepSourceDescriptionReference(step: ArazzoStep, value: IndexedValue<String>): Result? {
        val match = STEP_DEPENDSON_SOURCE_PATTERN.matchEntire(value.value)
            ?: return value.fail(step, "Invalid step dependsOn reference format.")

        // As with workflow references, only the source name is checked; the workflowId and stepId
        // groups are not looked up.
        val sourceName = match.groupValues[1]
        if (sourceName in sourceDescriptionNames) return null

        return value.fail(
            step,
            """
            Step dependsOn sourceDescription "$sourceName" not found for reference "${value.value}".
            Available sourceDescriptions: ${sourceDescriptionNames.sorted().joinToString(", ")}
            """.trimIndent()
        )
    }
}
