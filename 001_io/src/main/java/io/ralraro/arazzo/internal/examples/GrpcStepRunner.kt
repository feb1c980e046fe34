/*
 * Runs one gRPC step of an Arazzo workflow and appends one partial example for it to the results
 * collected so far. A scenario and an optional assertion are looked up in the cache that was
 * prepared from the step's success criteria. The request and response bodies come from the step's
 * own payload or from pattern examples. Two folds then thread that example through the work: the
 * first generates values for the response paths the assertion expects. The second generates each
 * declared step output, writes it into the example and records it in the context under the step's
 * output key. A failure on any single key is logged at debug level and leaves the data unchanged
 * for that key.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.combineAll
import io.ralraro.arazzo.internal.step.grpcResponsePattern
import io.ralraro.arazzo.internal.step.toArazzoExpressions
import io.ralraro.arazzo.internal.step.toExpressionName
import io.ralraro.arazzo.internal.update.PlaceholderResolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value
import io.ralraro.grpc.model.RpcContract
import io.ralraro.grpc.scenario.GrpcScenario

internal class GrpcStepRunner(
    override val workflow: ArazzoWorkflow,
    override val step: GrpcStep,
    private val resolverFactory: ConditionResolver
) : StepRunner<GrpcStep> {

    // Scenarios of the step's service method, matched against the step's success criteria
    private val serviceMethodCache =
        step.apiData.prepareStep(step, combineAll(step.successCriteria), resolverFactory)

    override fun run(
        context: ExtendedContext,
        results: List<PartialExample<ArazzoStep>>,
    ): Pair<ExtendedContext, List<PartialExample<ArazzoStep>>> {
        // With no matching scenario, the step adds nothing, and the incoming context and results
        // are returned as they are.
        val (scenario, assertion) = resolveValue(context, serviceMethodCache) ?: return context to results
        val basePartial = buildPartialExample(context, scenario)
        val responseExpectation = resolveResponseExpectation(scenario.rpc, assertion)
        val responsePattern = responseExpectation.pattern

        // Only the keys of the expected values are used; each value is generated again from the
        // sub-pattern at that path, with the key as the dictionary lookup path.
        val outputResult = responseExpectation.values.entries.fold(basePartial) { data, (outputKey, _) ->
            runCatching {
                val responsePattern = StepRunner.bodyMatcher.resolvePath(responsePattern, step.resolver, outputKey)
                val value = step.resolver.copy(dictionaryLookupPath = outputKey).generate(responsePattern)
                data.applyOutputValue(outputKey, value)
            }.onFailure {
                logger.debug(it)
            }.getOrElse { data }
        }.let { data ->
            step.outputs.toArazzoExpressions().entries.fold(context to data) { (outputContext, outputData), (key, expression) ->
                runCatching {
                    val outputExpression = expression.strip()
                    val responsePattern = StepRunner.bodyMatcher.resolvePath(responsePattern, scenario.rpc.resolver, outputExpression)
                    val value = scenario.rpc.resolver
                        .copy(dictionaryLookupPath = outputExpression)
                        .generate(responsePattern)
                    val updatedData = outputData.applyOutputValue(expression.expression, value)
                    // For a step "getUser" with output key "id", the value is stored at
                    // "steps.getUser.outputs.id".
                    val updatedContext = outputContext.withValue("steps.${step.stepId}.outputs.$key", value)
                    Pair(updatedContext, updatedData)
                }.onFailure {
                    logger.debug(it)
                }.getOrElse { Pair(outputContext, outputData) }
            }
        }

        // The single partial example built here is appended after the earlier results.
        return Pair(outputResult.first, results + outputResult.second)
    }

    private fun buildPartialExample(
        context: ExtendedContext,
        scenario: GrpcScenario
    ): GrpcPartialExampleData {
        // Any step parameter raises a `ContractException`, since parameters would be treated as
        // gRPC metadata.
        require(step.parameters.isEmpty()) { throw ContractException("gRPC metadata parameters are not yet supported", step.stepId) }
        val placeholderResolver = PlaceholderResolver(resolverFunction = { context.lookupValue(it) })
        // The step's payload is used first, with its placeholders filled from the context; a
        // missing payload or missing request body falls back to the request pattern's example.
        val requestBody = step.requestBody?.let {
            when (it) {
                is RpcRequestBody.Single<*> -> {
                    // The cast assumes a single body is always a `RequestBodyObject`; any other
                    // type fails here with a cast exception.
                    val requestBodyObject = (it.body as RequestBodyObject)
                    requestBodyObject.resolvePayload()?.let(placeholderResolver::resolve)
                        ?: scenario.rpc.requestPattern.resolveExample(scenario.rpc.resolver)
                }
                is RpcRequestBody.Stream<*> -> throw ContractException("Streaming gRPC methods are not yet supported", step.stepId)
            }
        } ?: scenario.rpc.requestPattern.resolveExample(scenario.rpc.resolver)

        val responseBody = scenario.rpc.responsePattern.resolveExample(scenario.rpc.resolver)
        return GrpcPartialExampleData(
            step = step,
            scenario = scenario,
            contextName = context.baseName,
            requestBody = requestBody,
            responseBody = responseBody,
        )
    }

    /**
     * Status expressions go to `withStatusPath`, and everything else is treated as a body path,
     * e.g. "response.body.user.id" becomes "user.id" and is set inside the current response body.
     */
    private fun GrpcPartialExampleData.applyOutputValue(output: String, value: Value): GrpcPartialExampleData {
        val exprName = output.toExpressionName()
        return when {
            exprName.startsWith("response.status") -> withStatusPath(exprName, value)
            else -> {
                val bodyPath = exprName.removePrefix("response.body").removePrefix(".")
                withResponseBody(StepRunner.pathMatcher.setAtPath(responseBody, bodyPath, value))
            }
        }
    }

    private fun resolveResponseExpectation(
        rpc: RpcContract,
        assertion: Assertion?
    ): ConditionAdjustedPattern {
        // The RPC's response pattern is narrowed by the assertion in `matchOutputs`, which yields
        // both the adjusted pattern and the expected values used in `run`.
        val responsePattern = rpc.grpcResponsePattern(rpc.resolver)
        return matchOutputs(responsePattern, assertion, rpc.resolver, resolverFactory)
    }
}
