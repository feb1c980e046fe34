/*
 * Builds the example for one HTTP step without mutating anything: each setter returns a new copy
 * whose ScenarioStub holds the change. withDefaults fills in the response status, the request
 * method, a generated path and any Content-Type headers from the Scenario. Path parameters are
 * kept in the stub's data object until withGeneratedPath passes that data to the resolver's
 * dictionary and then empties it. Path parameters set after withDefaults therefore stay in data
 * and do not reach the generated path. toValue wraps the stub in a new ScenarioStub to serialize
 * it.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.async.ParameterLocation
import io.ralraro.arazzo.internal.valuewalk.ValueInserter
import io.ralraro.core.BreadCrumb
import io.ralraro.core.Dictionary
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub

data class HttpPartialExampleData(
    override val step: HttpStep,
    private val scenario: Scenario,
    private val scenarioStub: ScenarioStub = ScenarioStub(),
    override val contextName: String,
): PartialExampleData<ArazzoStep> {

    override val requestBody: Value
        get() = scenarioStub.request.body

    override val responseBody: Value
        get() = scenarioStub.response.body

    override fun setRequestBody(value: Value): HttpPartialExampleData {
        return updateScenarioStub(scenarioStub.copy(request = scenarioStub.request.updateBody(value)))
    }

    override fun setRequestParameter(name: String, value: Value, location: ParameterLocation): HttpPartialExampleData {
        // QUERY and HEADER values are stored as string literals on the request, and PATH values go
        // into the stub's data. Any other location throws IllegalArgumentException.
        return when(location) {
            ParameterLocation.QUERY -> updateScenarioStub(scenarioStub.copy(request = scenarioStub.request.updateQueryParam(name, value.toStringLiteral())))
            ParameterLocation.HEADER -> updateScenarioStub(scenarioStub.copy(request = scenarioStub.request.updateHeader(name, value.toStringLiteral())))
            ParameterLocation.PATH -> updateDataWithPathParam(value, name)
            else -> throw IllegalArgumentException("Cannot update request parameter $location")
        }
    }

    override fun setResponseBody(value: Value): HttpPartialExampleData {
        return updateScenarioStub(scenarioStub.copy(response = scenarioStub.response.updateBody(value)))
    }

    override fun setResponseParameter(name: String, value: Value, location: ParameterLocation): HttpPartialExampleData {
        // Responses accept only header parameters, so any other location is rejected here.
        if (location != ParameterLocation.HEADER)
            throw IllegalArgumentException("Cannot update response parameter $location")

        return updateScenarioStub(scenarioStub.copy(response = withHeader(scenarioStub.response, name, value.toStringLiteral())))
    }

    override fun withDefaults(): HttpPartialExampleData {
        // The steps run in this order: status, method, generated path, request Content-Type, then
        // response Content-Type. foldNullable skips a Content-Type step when the scenario gives
        // none.
        val partialExampleData = this
            .withStatus(scenario.status)
            .withMethod(scenario.method)
            .withGeneratedPath()
            .foldNullable(scenario.requestContentType) { it, contentType ->
                it.setRequestParameter("Content-Type", StringValue(contentType), ParameterLocation.HEADER)
            }
            .foldNullable(contentTypeOf(scenario)) { it, contentType ->
                it.setResponseParameter("Content-Type", StringValue(contentType), ParameterLocation.HEADER)
            }

        return partialExampleData
    }
    
    override fun toValue(): Value {
       val scenarioStubValue = ScenarioStub(partial = scenarioStub).toJSON()
        return scenarioStubValue
    }

    private fun updateDataWithPathParam(value: Value, name: String): HttpPartialExampleData {
        // The value is inserted under the path-parameter crumb followed by the name. A result that
        // is not a JSONObjectValue raises IllegalStateException.
        val updatedData = valueUpdater.insert(scenarioStub.data, BreadCrumb.PARAM_PATH.plus(name), value) as? JSONObjectValue
            ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")

        return updateScenarioStub(scenarioStub.copy(data = updatedData))
    }

    private fun withGeneratedPath(): HttpPartialExampleData {
        // When there is no path pattern, the same instance is returned and data is not cleared.
        val path = scenario.httpRequestPattern.httpPathPattern ?: return this
        val resolver = scenario.resolver.copy(dictionary = Dictionary.from(scenarioStub.data.jsonObject))
        val generatedPath = path.generate(resolver)
        // The data map is reset to empty after it has been used for path generation, so it is not
        // carried forward.
        return updateScenarioStub(scenarioStub.copy(
            request = scenarioStub.request.copy(path = generatedPath),
            data = JSONObjectValue(emptyMap()))
        )
    }

    private fun withStatus(status: Int): HttpPartialExampleData {
        return updateScenarioStub(scenarioStub.copy(response = scenarioStub.response.copy(status = status)))
    }

    private fun withMethod(method: String): HttpPartialExampleData {
        return updateScenarioStub(scenarioStub.copy(request = scenarioStub.request.copy(method = method)))
    }

    private fun contentTypeOf(scenario: Scenario): String? {
        return scenario.httpResponsePattern.headersPattern.contentType
    }

    private fun withHeader(response: HttpResponse, name: String, value: String): HttpResponse {
        // Builds a new response with the extra header pair, leaving the passed response unchanged.
        return response.copy(headers = response.headers + (name to value))
    }

    private fun updateScenarioStub(newStub: ScenarioStub): HttpPartialExampleData {
        // The data-class copy keeps step, scenario and contextName, and swaps only the stub.
        return this.copy(scenarioStub = newStub)
    }

    companion object {
        /**
         * A single inserter is shared by every instance, and updateDataWithPathParam is its only
         * user.
         */
        private val valueUpdater: ValueInserter = ValueInserter()
    }
}
