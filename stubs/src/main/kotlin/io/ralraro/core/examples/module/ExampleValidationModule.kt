// Stand-in for the missing shared library: io.ralraro.core.examples.module.ExampleValidationModule
// (written from its callers).
package io.ralraro.core.examples.module

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.Feature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.examples.server.SchemaExample
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.mock.MOCK_HTTP_REQUEST
import io.ralraro.mock.MOCK_HTTP_RESPONSE
import io.ralraro.mock.PARTIAL
import io.ralraro.mock.ScenarioStub
import java.io.File

/** Checks examples against the specification they belong to. */
class ExampleValidationModule(
    val enableRuleViolationReporting: Boolean = false,
    val ralraroConfig: RalraroConfig = RalraroConfig(),
) {
    fun validateExample(feature: Feature, example: ExampleFromFile): Result = validateExample(feature, example.scenarioStub)

    /** The example must belong to one operation of [feature] (method, path, status) and match it. */
    fun validateExample(feature: Feature, stub: ScenarioStub): Result = try {
        val request = stub.requestElsePartialRequest()
        val response = stub.responseElsePartialResponse()
        val scenario = feature.identifierMatchingScenario(request, response)
        if (scenario == null) {
            Result.Failure("No matching operation found for the example ${stub.nameOrFileName ?: ""} (${request.method} ${request.path} -> ${response.status})".trim())
        } else {
            scenario.matches(request, response, flagsBased = feature.flagsBased, isPartial = stub.isPartial)
        }
    } catch (e: Throwable) {
        Result.Failure(exceptionCauseMessage(e))
    }

    /** A schema example: its value must match the schema (component) it names. */
    fun validateSchemaExample(feature: Feature, file: File): Result = try {
        when (val loaded = SchemaExample.fromFile(file)) {
            is HasValue -> {
                val example = loaded.value
                val pattern = feature.patterns[example.schemaBasedOn] ?: feature.patterns["(${example.schemaBasedOn})"]
                pattern?.matches(example.value, feature.scenarios.firstOrNull()?.resolver ?: io.ralraro.core.Resolver(newPatterns = feature.patterns))
                    ?: Result.Failure("Schema ${example.schemaBasedOn} named by ${file.name} is not in the specification")
            }
            else -> Result.Failure("${file.name} is not a schema example")
        }
    } catch (e: Throwable) {
        Result.Failure(exceptionCauseMessage(e))
    }

    /** The shape of an example file: an object with an "http-request" object and an "http-response" object. */
    fun validateProjectedInlineExampleStructure(rawJson: JSONObjectValue): Result {
        val failures = listOf(MOCK_HTTP_REQUEST, MOCK_HTTP_RESPONSE).mapNotNull { key ->
            val part = rawJson.jsonObject[key] ?: rawJson.jsonObject[PARTIAL]?.let { (it as? JSONObjectValue)?.jsonObject?.get(key) }
            when (part) {
                null -> Result.Failure("Missing \"$key\"", breadCrumb = key)
                !is JSONObjectValue -> Result.Failure("\"$key\" must be an object", breadCrumb = key)
                else -> null
            }
        }
        return if (failures.isEmpty()) Result.Success() else Result.fromResults(failures)
    }
}
