/*
 * Builds partial example data for one HTTP step of an Arazzo workflow. It selects scenarios that
 * fit the step's combined success criteria, fills the request from context values, and then fills
 * the response with generated values for the matched outputs and the step's declared outputs. The
 * first scenario that completes without throwing is used, and its outputs are stored in the
 * context under steps.<stepId>.outputs. If no scenarios resolve or every one fails, the context
 * and partials come back unchanged.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.CriteriaCombiner
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.step.ScenarioOutcome
import io.ralraro.arazzo.internal.step.responsePattern
import io.ralraro.arazzo.internal.step.toArazzoExpressions
import io.ralraro.arazzo.internal.update.PlaceholderResolver
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value

internal class PartialExampleGenerator(
    override val workflow: ArazzoWorkflow,
    override val step: HttpStep,
    private val matcher: ConditionResolver,
) : StepRunner<HttpStep> {
    /**
     * Computed once at construction, so every run call shares the same scenario selection.
     */
    private val exampleGenerator: ScenarioOutcome.ByOutcome<Scenario> =
        step.apiData.selectScenarios(step, CriteriaCombiner.combineAll(step.successCriteria), matcher)

    override fun run(context: ExtendedContext, partials: List<PartialExample<ArazzoStep>>): Pair<ExtendedContext, List<PartialExample<ArazzoStep>>> {
        // A null from resolveList means there is nothing to generate, so the inputs pass through
        // untouched.
        val (generators, assertion) = resolveList(context, exampleGenerator) ?: return context to partials

        generators.forEach { scenario ->
            val updatedContextAndPartialExample = runCatching {
                val requestPartialExample = applyRequestBody(context, scenario)
                val (newContext, responsePartialExample) = applyResponseExamples(scenario, requestPartialExample, context, assertion)
                newContext to (partials + responsePartialExample)
            }.onFailure {
                logger.debug(it, "Failed to generate partial example data for step ${step.stepId}")
            }
            // Returns on the first scenario that succeeds. A failure is only logged at debug
            // level, and the loop moves on to the next scenario.
            if (updatedContextAndPartialExample.isSuccess) return updatedContextAndPartialExample.getOrThrow()
        }

        return context to partials
    }

    private fun applyRequestBody(context: ExtendedContext, scenario: Scenario): HttpPartialExampleData  {
        val resolver = PlaceholderResolver { name -> context.lookupValue(name) }
        // A step without a request body resolves NoBodyValue instead, so the partial always gets a
        // body set.
        val updateBody = resolver.resolve(step.requestBody?.resolvePayload() ?: NoBodyValue)
        val updateParameters = resolveParameters(resolver)
        val requestPartialExample = HttpPartialExampleData(step, scenario, contextName = context.baseName)
            .updateRequestBody(updateBody)

        // Resolved parameters are layered onto the request partial one by one in list order.
        return updateParameters.fold(requestPartialExample) { partialExample, param ->
            val nonNullValue = param.value.toValue()
            partialExample.updateRequestParameter(param.name, nonNullValue, param.type)
        }
    }

    private fun applyResponseExamples(
        scenario: Scenario,
        partial: HttpPartialExampleData,
        context: ExtendedContext,
        assertion: Assertion?,
    ): Pair<ExtendedContext, List<HttpPartialExampleData>> {
        val (responsePattern, values) = scenario.resolvePattern(assertion)
        val partialWithBody = partial.updateResponseBody(scenario.httpResponsePattern.body.resolveExample(scenario.resolver))

        // Each matched output value is generated against the sub-pattern at its path. If a path
        // fails to resolve or generate, the failure is logged and the partial is kept as it was,
        // so one bad entry does not discard the others.
        val partialWithStatus = values.entries.fold(partialWithBody) { partialExample, (name, value) ->
            runCatching {
                val pattern = StepRunner.bodyMatcher.resolvePath(responsePattern, scenario.resolver, name)
                val generated = scenario.resolver.copy(dictionaryLookupPath = name).generate(pattern)
                partialExample.applyExample(name, generated)
            }.onFailure {
                logger.debug(it)
            }.getOrDefault(partialExample)
        }

        // Generated output values are also recorded in the context under the step's outputs
        val (finalContext, finalPartial) = step.outputs.toArazzoExpressions().entries.fold(context to partialWithStatus) {(ctx, partialExample), (name, expression) ->
            runCatching {
                // The context key uses the output name, not the expression. For example, step
                // login with output token is stored under steps.login.outputs.token.
                val normalizedExpression = expression.strip()
                val pattern = StepRunner.bodyMatcher.resolvePath(responsePattern, scenario.resolver, normalizedExpression)
                val generated = scenario.resolver.copy(dictionaryLookupPath = normalizedExpression).generate(pattern)

                val partialWithExample = partialExample.applyExample(expression.expression, generated)
                val contextWithOutput = ctx.withValue("steps.${step.stepId}.outputs.$name", generated)

                contextWithOutput to partialWithExample
            }.onFailure {
                logger.debug(it)
            }.getOrDefault(ctx to partialExample)
        }

        return finalContext to listOf(finalPartial)
    }

    private fun HttpPartialExampleData.applyExample(name: String, value: Value): HttpPartialExampleData {
        return when {
            // A non-numeric statusCode value does not set the status. It falls through to the body
            // branch and is written at body path statusCode.
            name == "statusCode" && value is NumberValue -> withStatus(value.nativeValue.toInt())
            name.contains("response.header") -> updateResponseParameter(headerName(name), value, ParameterLocation.HEADER)
            else -> {
                // For example, a pointer normalized to response.body.id becomes the body path id
                // once the prefix and leading dot are removed.
                val path = PointerSegment.normalizePointer(name).removePrefix("response.body").removePrefix(".")
                val updatedBody = StepRunner.pathMatcher.setAtPath(responseBody, path, value)
                updateResponseBody(updatedBody)
            }
        }
    }

    private fun Scenario.resolvePattern(assertion: Assertion?): ConditionAdjustedPattern {
        val responsePattern = httpResponsePattern.responsePattern(resolver)
        // Returns the response pattern adjusted against the assertion, together with the named
        // values the caller still has to generate.
        return matchOutputs(responsePattern, assertion, resolver, matcher)
    }

    private fun headerName(name: String): String {
        // If the pointer parses to response, header, X-Id, drop(2) leaves only X-Id. Any other
        // segment count, or a non-key segment, fails the require below, and the callers'
        // runCatching catches that failure.
        val pathParts = PointerSegment.parseSegments(PointerSegment.normalizePointer(name)).drop(2)
        val segment = pathParts.singleOrNull() as? PointerSegment.KeySegment?

        require(segment != null) { "Invalid path: $name. Expected a single key after \"response.header\"" }
        return segment.key
    }
}
