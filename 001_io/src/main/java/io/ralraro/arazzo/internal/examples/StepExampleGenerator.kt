/*
 * Builds an example request and response for one GraphQL workflow step and threads a context
 * through the steps. run resolves an operation and assertion from the step's combined success
 * criteria. It then seeds an example from the step's built request. Each path from the
 * condition-adjusted pattern is applied by its null state, and each declared output is generated
 * and written both into the example and into the context. Failures on a single path or output are
 * logged and skipped, while a failure of the whole step returns the incoming context and examples
 * unchanged. applyExampleValue and applyDefaultValue route each path to the status code, a
 * response header or the response body.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.toValue
import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.condition.NullState
import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.ArazzoWorkflowUtils
import io.ralraro.arazzo.internal.step.CriteriaCombiner
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.step.ScenarioOutcome
import io.ralraro.arazzo.internal.graphql.GraphQLOperation
import io.ralraro.arazzo.internal.step.graphqlResponsePattern
import io.ralraro.arazzo.internal.update.PathRemover
import io.ralraro.core.log.logger
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value

internal class StepExampleGenerator(
    override val workflow: ArazzoWorkflow,
    override val step: GraphQLStep,
    private val options: ConditionResolver
) : StepRunner<GraphQLStep> {

    /**
     * Built once at construction from all success criteria combined, and reused by every run call.
     */
    private val criteriaMatcher: ScenarioOutcome.Single<GraphQLOperation> =
        step.apiData.createOperation(step, CriteriaCombiner.combineAll(step.successCriteria), options)

    override fun run(
        context: ExtendedContext,
        accumulated: List<PartialExample<ArazzoStep>>
    ): Pair<ExtendedContext, List<PartialExample<ArazzoStep>>> {
        // A null resolution means this step adds no example and leaves the context as received.
        val (operation, criteria) = resolveValue(context, criteriaMatcher)
            ?: return Pair(context, accumulated)

        return runCatching {
            val initialExample = resolveList(context, operation)
            val adjustedPattern = operation.buildStepExample(criteria)
            val pattern = adjustedPattern.pattern

            // NOT_NULL paths get a value generated from the pattern at that path, with the
            // resolver's dictionary lookup keyed on the path. NULL paths are cleared, and any
            // other state is converted straight into a value.
            val statusResolvedExample = adjustedPattern.values.entries.fold(initialExample) { example, (path, nullState) ->
                runCatching {
                    when (nullState) {
                        NullState.NOT_NULL ->
                            example.applyExampleValue(path, step.resolver.copy(dictionaryLookupPath = path).generate(StepRunner.bodyMatcher.resolvePath(pattern, step.resolver, path)))
                        NullState.NULL -> example.applyDefaultValue(path)
                        else ->  example.applyExampleValue(path, nullState.toValue())
                    }
                }.getOrElse {
                    // Only this path is dropped, and the example carries on to the next path
                    // unchanged.
                    logger.debug(it)
                    example
                }
            }

            // Outputs are applied after the null-state pass, so an output value is written on top
            // of the example that pass produced.
            val (updatedContext, updatedExample) = ArazzoWorkflowUtils.toArazzoExpressions(step.outputs).entries.fold(
                Pair(context, statusResolvedExample)
            ) { (contextChunk, example), (outputName, expression: ArazzoExpression) ->
                runCatching {
                    // The stripped form locates the value in the pattern, while the unstripped
                    // expression is what gets written into the example.
                    val outputPath = expression.strip()
                    val value = operation.resolver.copy(dictionaryLookupPath = outputPath).generate(StepRunner.bodyMatcher.resolvePath(pattern, operation.resolver, outputPath))
                    val updatedExample = example.applyExampleValue(expression.expression, value)
                    // For example, output token of step login is stored as
                    // steps.login.outputs.token, which later steps can read from the context.
                    val key = "steps.${step.stepId}.outputs.$outputName"
                    val updatedContext = contextChunk.withValue(key, value)

                    Pair(updatedContext, updatedExample)
                }.getOrElse { failure ->
                    logger.debug(failure)
                    // A failed output leaves both the example and the context without it.
                    Pair(contextChunk, example)
                }
            }

            Pair(updatedContext, accumulated.plus(updatedExample))
        }.getOrElse { failure ->
            logger.debug(failure, "Failed to generate GraphQL example for step ${step.stepId}")
            Pair(context, accumulated)
        }
    }

    private fun resolveList(context: ExtendedContext, operation: GraphQLOperation): GraphQLPartialExampleData {
        // The context is serialized to JSON so the request's inputs can resolve against earlier
        // steps' outputs.
        val request = step.buildRequest(workflow, WorkflowContext(context.toJSON()))
        return GraphQLPartialExampleData(
            step,
            request.body,
            context.baseName,
            GraphQLPartialExampleData.buildExampleResponse(operation, request, step.stepId),
            operation = operation
        )
    }

    private fun GraphQLPartialExampleData.applyExampleValue(
        path: String,
        value: Value
    ): GraphQLPartialExampleData {
        val arazzoPath = ArazzoWorkflowUtils.toExpressionName(path)
        return when {
            // A status code that is not a number falls through to the body branch below.
            arazzoPath == "statusCode" && value is NumberValue ->
                withResponseStatusCode(value)

            arazzoPath.startsWith("response.header") -> {
                // After dropping the first two segments, exactly one key segment must remain, and
                // any other shape is rejected.
                val headerName = PointerSegment.parseSegments(arazzoPath).drop(2).singleOrNull() as? PointerSegment.KeySegment
                    ?: throw IllegalArgumentException("Invalid response header path: $arazzoPath")
                withResponseHeader(headerName.key, value, ParameterLocation.HEADER)
            }

            else -> {
                // For example, response.body.data.user becomes data.user, relative to the response
                // body.
                val relativePath = arazzoPath.removePrefix("response.body").removePrefix(".")
                withResponseBody(StepRunner.pathMatcher.setAtPath(responseBody, relativePath, value))
            }
        }
    }

    private fun GraphQLPartialExampleData.applyDefaultValue(path: String): GraphQLPartialExampleData {
        val arazzoPath = ArazzoWorkflowUtils.toExpressionName(path)
        // A status code has nothing to clear, so the example is returned as is.
        if (arazzoPath == "statusCode") return this

        return when {
            arazzoPath.startsWith("response.header") -> {
                val headerName = PointerSegment.parseSegments(arazzoPath).drop(2).singleOrNull() as? PointerSegment.KeySegment
                    ?: throw IllegalArgumentException("Invalid response header path: $arazzoPath")
                withoutResponseHeader(headerName.key, ParameterLocation.HEADER)
            }

            else -> {
                val relativePath = arazzoPath.removePrefix("response.body").removePrefix(".")
                val segments = PointerSegment.parseSegments(relativePath)
                when (val terminal = segments.lastOrNull()) {
                    // A path ending in index 0 replaces the enclosing array with an empty one
                    is PointerSegment.IndexSegment if terminal.index == 0 -> {
                        // The parent is the location of the segment before the index, and it is
                        // empty when the index is the only segment.
                        val parentPath = segments.dropLast(1).lastOrNull()?.location.orEmpty()
                        withResponseBody(StepRunner.pathMatcher.setAtPath(responseBody, parentPath, JSONArrayValue(emptyList())))
                    }
                    else -> withResponseBody(defaultLookup.applyPath(responseBody, relativePath) ?: responseBody)
                }
            }
        }
    }

    fun GraphQLOperation.buildStepExample(
        criteria: Assertion?
    ): ConditionAdjustedPattern {
        // The operation's response pattern is adjusted against the assertion, which yields the
        // pattern and the per-path null states used by run.
        val pattern = graphqlResponsePattern()
        return matchOutputs(pattern, criteria, resolver, options)
    }

    companion object {
        /**
         * Shared remover for NULL paths that do not end in index 0. A null result keeps the body
         * unchanged.
         */
        private val defaultLookup: PathRemover = PathRemover()
    }
}
