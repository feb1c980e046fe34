/*
 * Collects the request and response for one HTTP step in a ScenarioStub, and every update returns
 * a new copy instead of mutating. Callers set bodies, headers, query and path parameters.
 * toExamples then fills defaults from the Scenario (status, method, generated path, content types)
 * and wraps the stub as a single named HttpExample. Path parameters stay in the stub's data object
 * until withGeneratedPath uses them and clears them.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.update.ValueUpdater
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
) : PartialExample<HttpStep> {
    val requestBody: Value
        get() = scenarioStub.request.body

    val responseBody: Value
        get() = scenarioStub.response.body

    fun updateRequestBody(value: Value): HttpPartialExampleData =
        copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateBody(value)))

    /**
     * Any location other than PATH, HEADER or QUERY throws IllegalArgumentException.
     */
    fun updateRequestParameter(
        name: String,
        value: Value,
        location: ParameterLocation,
    ): HttpPartialExampleData =
        when (location) {
            // Path values do not go on the request. They are written into the stub's data under
            // the path-parameter crumb plus the name, and this data later feeds the resolver
            // dictionary in withGeneratedPath. A non-object result throws IllegalStateException.
            ParameterLocation.PATH ->
                copy(
                    scenarioStub =
                        scenarioStub.copy(
                            data =
                                valueUpdater.setAtPath(scenarioStub.data, BreadCrumb.PARAM_PATH.plus(name).value, value) as? JSONObjectValue
                                    ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}"),
                        ),
                )

            // Header and query values are stored as unformatted strings, so structured values lose
            // their formatting here.
            ParameterLocation.HEADER ->
                copy(
                    scenarioStub =
                        scenarioStub.copy(
                            request = scenarioStub.request.updateHeader(name, value.toUnformattedString()),
                        ),
                )

            ParameterLocation.QUERY ->
                copy(
                    scenarioStub =
                        scenarioStub.copy(
                            request = scenarioStub.request.updateQueryParam(name, value.toUnformattedString()),
                        ),
                )

            else -> throw IllegalArgumentException("Cannot update request parameter $location")
        }

    fun updateResponseBody(value: Value): HttpPartialExampleData =
        copy(scenarioStub = scenarioStub.copy(response = scenarioStub.response.updateBody(value)))

    fun updateResponseParameter(
        name: String,
        value: Value,
        location: ParameterLocation,
    ): HttpPartialExampleData {
        // Only response headers can be set; any other location fails through require with
        // IllegalArgumentException.
        require(location == ParameterLocation.HEADER) { "Cannot update response parameter $location" }
        return copy(
            scenarioStub =
                scenarioStub.copy(
                    response = scenarioStub.response.withHeader(name, value.toUnformattedString()),
                ),
        )
    }

    /**
     * Status, method and path are applied first, then content types. A Content-Type header is
     * added on either side only when the scenario supplies one.
     */
    private fun withRequestDefaults(): HttpPartialExampleData =
        withStatus(scenario.status)
            .withMethod(scenario.method)
            .withGeneratedPath()
            .applyIfPresent(scenario.requestContentType) { contentType ->
                updateRequestParameter(
                    name = "Content-Type",
                    value = StringValue(contentType),
                    location = ParameterLocation.HEADER,
                )
            }.applyIfPresent(contentTypeOf(scenario)) { contentType ->
                updateResponseParameter(
                    name = "Content-Type",
                    value = StringValue(contentType),
                    location = ParameterLocation.HEADER,
                )
            }

    override fun toExamples(name: String): List<StepExample<HttpStep>> {
        val requestDefaulted = withRequestDefaults()
        // The defaulted stub is wrapped as a partial and given the example name; this object
        // itself is left unchanged.
        val scenarioStub = ScenarioStub(partial = requestDefaulted.scenarioStub).withName(name)
        return listOf(StepExample.HttpExample(name = name, mockData = scenarioStub, step = step))
    }

    private fun withGeneratedPath(): HttpPartialExampleData {
        // A scenario without a path pattern leaves the request path and the collected data as they
        // are.
        val httpPathPattern = scenario.httpRequestPattern.httpPathPattern ?: return this
        // The collected path parameters become the resolver's dictionary so generate can use them
        // in the path. Data is then reset to an empty object because it has been used.
        val resolver = scenario.resolver.copy(dictionary = Dictionary.from(scenarioStub.data.jsonObject))
        val path = httpPathPattern.generate(resolver)
        return copy(
            scenarioStub =
                scenarioStub.copy(
                    request = scenarioStub.request.copy(path = path),
                    data = JSONObjectValue(emptyMap()),
                ),
        )
    }

    fun withStatus(status: Int): HttpPartialExampleData {
        // A status other than these has been set explicitly and is kept
        if (scenarioStub.response.status !in listOf(0, 1000)) return this
        // For example, a current status of 0 with scenario.status 200 gives 200, while a status of
        // 404 that is already set stays 404.
        return copy(scenarioStub = scenarioStub.copy(response = scenarioStub.response.copy(status = status)))
    }

    private fun withMethod(method: String): HttpPartialExampleData =
        copy(
            scenarioStub =
                scenarioStub.copy(
                    request = scenarioStub.request.copy(method = method),
                ),
        )

    private fun contentTypeOf(scenario: Scenario) = scenario.httpResponsePattern.headersPattern.contentType

    private fun HttpResponse.withHeader(
        name: String,
        value: String,
    ): HttpResponse = copy(headers = headers + (name to value))

    companion object {
        // One updater instance is shared by all HttpPartialExampleData objects through the
        // companion.
        private val valueUpdater = ValueUpdater()
    }
}
