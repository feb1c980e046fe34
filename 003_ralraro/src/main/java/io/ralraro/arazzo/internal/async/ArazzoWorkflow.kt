/*
 * Describes one workflow and its work against an execution context: checking the context's
 * "inputs" value against the input pattern, evaluating output expressions over the context's JSON,
 * and merging resolver patterns. Input checks throw on mismatch, while output evaluation records
 * failures as null.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.runner.ExecutionContext
import io.ralraro.arazzo.internal.update.PathReader
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value

data class ArazzoWorkflow(
    val workflowId: String,
    val summary: String? = null,
    val description: String? = null,
    val inputs: Pattern = AnyValuePattern,
    val dependsOn: List<String> = emptyList(),
    val steps: List<ArazzoStep> = emptyList(),
    val successActions: List<SuccessAction> = emptyList(),
    val failureActions: List<FailureAction> = emptyList(),
    val parameters: List<Parameter> = emptyList(),
    val outputs: Map<String, ArazzoExpression> = emptyMap(),
    val resolver: Resolver
) {
    fun validateInputs(context: ExecutionContext) {
        val inputValue = context.getValue("inputs")
        // A mismatch throws. The failure is labelled with the INPUTS breadcrumb and tied to this
        // workflow.
        inputs.matches(inputValue, resolver).breadCrumb(ArazzoWorkflowConstants.inputsKey).forWorkflow(this).throwOnFailure()
    }

    fun storeOutputs(context: ExecutionContext): ExecutionContext {
        val outputValues = mutableMapOf<String, Value>()
        outputs.forEach { (name, expressionString) ->
            outputValues[name] = runCatching {
                evaluator.readPath(context.json, expressionString.strip())
            }.getOrElse {
                consoleLog("Could not store workflow $workflowId output, missing value: $expressionString, defaulting to null")
                NullValue
            }
        }
        return context.withWorkflowOutputs(workflowId, JSONObjectValue(outputValues))
    }

    // Merges the patterns known to every step's resolver and the workflow's own resolver
    fun buildResolver(): Resolver {
        val resolversToObtainPatternsFrom = (steps.map { it.resolver }) + resolver
        val patterns = buildMap<String, Pattern> {
            // putAll overwrites duplicate names. Later steps win over earlier ones, and the
            // workflow's own resolver, added last, wins over all.
            resolversToObtainPatternsFrom.forEach { resolver -> putAll(resolver.newPatterns) }
        }
        return Resolver(newPatterns = patterns)
    }

    companion object {
        /**
         * One PathReader is shared by every workflow instance.
         */
        private val evaluator = PathReader()
    }
}
