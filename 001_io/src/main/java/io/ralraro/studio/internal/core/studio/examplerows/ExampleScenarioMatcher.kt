/*
 * Matches example sources to a feature's scenarios. Each public entry point builds its own
 * ExampleModule from the feature's config and turns sources into ExampleScenarioInput values. The
 * module then pairs those inputs with every scenario, and each pair becomes an ExampleMatch. A
 * match's result merges the input's own result with the scenario match result; for 400 examples
 * only response-related failure causes are kept.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleModule

/**
 * Matches example sources to the scenarios of a feature.
 */
object ExampleScenarioMatcher {
    fun matchAllScenarios(feature: Feature, sources: List<ExampleSource>): List<ScenarioExampleMatches> {
        val module = ExampleModule(feature.ralraroConfig)
        return buildMatches(feature, module, sources, true)
    }

    /**
     * Builds inputs with strict set to false, unlike matchAllScenarios, then keeps only scenarios
     * holding a match whose descriptor id equals this source's id.
     */
    fun matchScenariosFor(feature: Feature, source: ExampleSource): List<Scenario> {
        val module = ExampleModule(feature.ralraroConfig)
        return buildMatches(feature, module, listOf(source), false)
            .filter { scenarioMatches -> scenarioMatches.matches.any { it.handle.descriptor.id == source.descriptor.id } }
            .map { it.scenario }
    }

    /**
     * Builds the input from the given file, not through the module, so no source is dropped before
     * matching; the same descriptor-id filter follows.
     */
    fun matchScenariosFromFile(feature: Feature, source: ExampleSource, file: ExampleFromFile): List<Scenario> {
        val module = ExampleModule(feature.ralraroConfig)
        val input = ExampleScenarioInput.create(source, file)
        return feature.scenarios.map { scenario ->
            ScenarioExampleMatches(scenario, matchScenario(feature, scenario, module, listOf(input)))
        }.filter { scenarioMatches -> scenarioMatches.matches.any { it.handle.descriptor.id == source.descriptor.id } }
            .map { it.scenario }
    }

    private fun buildMatches(
        feature: Feature,
        module: ExampleModule,
        sources: List<ExampleSource>,
        strict: Boolean
    ): List<ScenarioExampleMatches> {
        // Sources for which create returns null are silently left out, so a scenario may end with
        // fewer matches than there were sources.
        val inputs = sources.mapNotNull { ExampleScenarioInput.create(it, module, strict) }
        return feature.scenarios.map { scenario ->
            ScenarioExampleMatches(scenario, matchScenario(feature, scenario, module, inputs))
        }
    }

    private fun matchScenario(
        feature: Feature,
        scenario: Scenario,
        module: ExampleModule,
        inputs: List<ExampleScenarioInput>
    ): List<ExampleMatch> {
        return module
            .matchExamplesForScenario(feature, inputs, scenario, ::isPassed, ::getRequest, ::getResponse)
            .map { (input, result) ->
                ExampleMatch(
                    pickResult(input, result, ::getStatusCode, ::getResult),
                    input.isPassed,
                    input.source,
                    input.preProcessorAttributes
                )
            }
    }

    // For a 400 example, only the response-related causes of a match failure are kept.
    private fun <T> pickResult(
        input: T,
        result: Result,
        statusOf: (T) -> Int?,
        resultOf: (T) -> Result
    ): Result {
        val own = resultOf(input)
        val status = statusOf(input)
        // A null status is not 400, so it takes this plain merge; for example, status 200 with a
        // Failure merges both results unchanged.
        if (status != 400 || result !is Result.Failure) return Result.fromResults(listOf(own, result))

        val failure = result.withResponseRelatedCauses()
        // A 400 failure whose only causes were unrelated to the response counts as a success, so
        // just the input's own result decides.
        if (failure.reportString().isBlank()) return Result.fromResults(listOf(own, Result.Success()))
        return Result.fromResults(listOf(own, failure))
    }

    private fun isPassed(input: ExampleScenarioInput): Boolean = input.isPassed

    private fun getRequest(input: ExampleScenarioInput): HttpRequest = input.request

    private fun getResponse(input: ExampleScenarioInput): HttpResponse = input.response

    private fun getStatusCode(input: ExampleScenarioInput): Int? = input.response.status

    private fun getResult(input: ExampleScenarioInput): Result = input.result
}
