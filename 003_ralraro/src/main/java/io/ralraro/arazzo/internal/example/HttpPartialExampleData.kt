/*
 * Holds the example for one HTTP step as a ScenarioStub and gives back a new copy on every edit,
 * so callers must chain edits and keep each result. Body, header and query edits go into the
 * stub's request or response, while path parameters go into the stub's data object. applyDefaults
 * sets status and method from the Scenario, builds the request path from that data, then adds
 * Content-Type headers where the scenario gives one. Path parameters must be set before
 * applyDefaults, because path generation reads the data and then empties it.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.async.ParameterType
import io.ralraro.arazzo.internal.update.NodeMapper
import io.ralraro.core.BreadCrumb
import io.ralraro.core.Dictionary
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub

/**
 * When no stub is passed, a new ScenarioStub() is the starting point that every edit copies from.
 */
data class HttpPartialExampleData(
    override val step: HttpStep,
    private val scenario: Scenario,
    private val scenarioStub: ScenarioStub = ScenarioStub(),
    override val contextName: String
) : PartialExampleData<HttpStep> {
    override val requestBody: Value
        get() = scenarioStub.request.body

    override val responseBody: Value
        get() = scenarioStub.response.body

    fun updateRequestBody(value: Value): HttpPartialExampleData {
        return copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateBody(value)))
    }

    override fun withRequestBody(value: Value): HttpPartialExampleData = updateRequestBody(value)

    /**
     * Only PATH, HEADER and QUERY are handled; any other ParameterType throws
     * IllegalArgumentException.
     */
    fun updateRequestParameter(
        name: String,
        value: Value,
        type: ParameterType
    ): HttpPartialExampleData = when (type) {
        ParameterType.PATH -> {
            // The value is written into the stub data at the crumb path made from
            // BreadCrumb.PARAM_PATH plus the name. If the updated tree is not a JSON object, this
            // throws IllegalStateException.
            val data = valueUpdater.updateAtPath(scenarioStub.data, BreadCrumb.PARAM_PATH.plus(name), value) as? JSONObjectValue
                ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
            copy(scenarioStub = scenarioStub.copy(data = data))
        }
        // Header and query values are flattened with toUnformattedString, so a structured Value is
        // stored as plain text.
        ParameterType.HEADER -> copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateHeader(name, value.toUnformattedString())))
        ParameterType.QUERY -> copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateQueryParam(name, value.toUnformattedString())))
        else -> throw IllegalArgumentException("Cannot update request parameter $type")
    }

    override fun withRequestParameter(name: String, value: Value, type: ParameterType): HttpPartialExampleData =
        updateRequestParameter(name, value, type)

    fun updateResponseBody(value: Value): HttpPartialExampleData {
        return copy(scenarioStub = scenarioStub.copy(response = scenarioStub.response.updateBody(value)))
    }

    override fun withResponseBody(value: Value): HttpPartialExampleData = updateResponseBody(value)

    /**
     * Only HEADER is accepted for responses; any other type throws IllegalArgumentException.
     */
    fun updateResponseParameter(
        name: String,
        value: Value,
        type: ParameterType
    ): HttpPartialExampleData = when (type) {
        ParameterType.HEADER -> copy(
            scenarioStub = scenarioStub.copy(
                response = scenarioStub.response.withResponseHeader(name, value.toUnformattedString())
            )
        )
        else -> throw IllegalArgumentException("Cannot update response parameter $type")
    }

    override fun withResponseParameter(name: String, value: Value, type: ParameterType): HttpPartialExampleData =
        updateResponseParameter(name, value, type)

    /**
     * Either Content-Type step is skipped when the scenario gives no content type. In that case
     * the example keeps whatever header was set before.
     */
    fun applyDefaults(): HttpPartialExampleData {
        return withStatus(scenario.status)
            .withMethod(scenario.method)
            .generateRequestPath()
            .applyIfPresent(scenario.requestContentType) { it1, contentType ->  it1.updateRequestParameter("Content-Type", StringValue(contentType), ParameterType.HEADER)}
            .applyIfPresent(scenario.contentTypeOf()) { it1, contentType ->  it1.updateResponseParameter("Content-Type", StringValue(contentType), ParameterType.HEADER)}
    }

    override fun withDefaults(): HttpPartialExampleData = applyDefaults()

    override fun toValue(): Value {
        return ScenarioStub(httpStubData = scenarioStub).toJSON()
    }

    companion object {
        /**
         * One NodeMapper is shared by every instance of this class.
         */
        private val valueUpdater = NodeMapper()
    }

    // The stub data serves as the dictionary for path generation and is cleared afterwards.
    private fun generateRequestPath(): HttpPartialExampleData {
        // With no path pattern, the example is returned unchanged and its data is kept.
        val pathPattern = scenario.httpRequestPattern.httpPathPattern ?: return this
        // The resolver is copied with a dictionary built from the stub data, so the path generator
        // can draw on the path parameters supplied earlier.
        val generatedPath = pathPattern.generate(
            scenario.resolver.copy(dictionary = Dictionary.from(scenarioStub.data.jsonObject))
        )

        return copy(
            scenarioStub = scenarioStub.copy(
                request = scenarioStub.request.copy(path = generatedPath),
                data = JSONObjectValue(emptyMap())
            )
        )
    }

    private fun withStatus(status: Int): HttpPartialExampleData {
        return copy(scenarioStub = scenarioStub.copy(response = scenarioStub.response.copy(status = status)))
    }

    private fun withMethod(method: String): HttpPartialExampleData {
        return copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.copy(method = method)))
    }

    private fun Scenario.contentTypeOf(): String? {
        return httpResponsePattern.headersPattern.contentType
    }

    /**
     * Map plus replaces an entry whose key matches exactly. A name that differs only in case is
     * added as a second header.
     */
    private fun HttpResponse.withResponseHeader(name: String, value: String): HttpResponse {
        return copy(headers = headers + (name to value))
    }
}
