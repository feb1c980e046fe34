/*
 * Wraps one parsed workflow with the operations run around it: checking supplied inputs against
 * the declared pattern, gathering declared outputs from the context into a JSON object, rebinding
 * steps to this workflow's id, and building one resolver from all step patterns plus the
 * workflow's own.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.attempt
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue

data class ArazzoWorkflow(
    val workflowId: String,
    val summary: String? = null,
    val description: String? = null,
    val inputs: Pattern = AnyValuePattern,
    val dependsOn: List<String> = emptyList(),
    val steps: List<ArazzoStep> = emptyList(),
    val successActions: List<ArazzoSuccessAction> = emptyList(),
    val failureActions: List<FailureAction> = emptyList(),
    val parameters: List<StepParameter> = emptyList(),
    val outputs: Map<String, OutputValue> = emptyMap(),
    val resolver: Resolver
) {
    fun validateInputs(context: WorkflowContext) {
        // Inputs are read from the context under the "inputs" key scoped to this workflowId; a
        // mismatch is tagged INPUTS, then with the workflow breadcrumb, and thrown.
        val inputValue = context.lookupValue("inputs", workflowId)
        val breadCrumb = INPUTS_LABEL
        val inputMatchResult = inputs.matches(inputValue, resolver).breadCrumb(breadCrumb)
        ArazzoWorkflowUtils.withWorkflowBreadcrumb(inputMatchResult, this).throwOnFailure()
    }

    fun storeOutputs(context: WorkflowContext): WorkflowContext {
        // Each output expression is stripped and looked up; any lookup failure is logged and
        // stored as NullValue, so one unresolved output never aborts storing the rest.
        val resolvedOutputs = outputs.toArazzoExpressions().mapValues { (outputName, expression) ->
            try {
                context.lookupValue(expression.strip(), workflowId)
            } catch (_: Throwable) {
                consoleLog("Could not store workflow $workflowId output, missing value: $expression, defaulting to null")
                NullValue
            }
        }

        return context.withWorkflowOutputs(workflowId, JSONObjectValue(resolvedOutputs))
    }

    fun createResolver(): Resolver {
        // Failures while merging resolvers are rethrown under a STEP breadcrumb.
        return attempt(breadCrumb = "STEP") { mergeStepResolvers(this) }
    }

    /**
     * Returns a copy whose steps are each rebound via forWorkflow; this instance keeps its
     * original steps.
     */
    fun withResolvedSteps(): ArazzoWorkflow = copy(
        steps = steps.map { it.forWorkflow(workflowId) }
    )

    private fun stepResolver(step: ArazzoStep): Resolver = step.resolver

    private fun mergeStepResolvers(workflow: ArazzoWorkflow): Resolver {
        val stepResolvers = workflow.steps.map {
            // Each step's resolver is fetched under its stepId breadcrumb, and the workflow's own
            // resolver is appended last.
            attempt(breadCrumb = it.stepId) { stepResolver(it) }
        } + workflow.resolver

        // putAll overwrites on duplicate names, so the workflow's patterns win over any step's,
        // and later steps over earlier ones; only newPatterns carry into the result.
        val finalNewPatterns = buildMap<String, Pattern> {
            stepResolvers.forEach { putAll(it.newPatterns) }
        }

        return Resolver(newPatterns = finalNewPatterns)
    }
}
