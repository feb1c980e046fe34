// Stand-in for the missing shared library: io.ralraro.mock.ScenarioStub, mockFromJSON (written from their callers).
package io.ralraro.mock

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.examples.preprocessor.PreProcessorAttributes
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File

const val MOCK_HTTP_REQUEST = "http-request"
const val MOCK_HTTP_RESPONSE = "http-response"
const val PARTIAL = "partial"
const val TRANSIENT_MOCK_ID = "http-stub-id"
const val DELAY_IN_SECONDS = "delay-in-seconds"
const val DELAY_IN_MILLISECONDS = "delay-in-milliseconds"
const val EXAMPLE_NAME = "name"

/**
 * One example (a request and the response to give it), as read from an example file or given inline.
 * A partial example holds its request and response in [partial]; the rest is filled from the specification.
 */
data class ScenarioStub(
    val request: HttpRequest = HttpRequest(),
    val response: HttpResponse = HttpResponse(0, emptyMap()),
    val delayInMilliseconds: Long? = null,
    val stubToken: String? = null,
    val data: JSONObjectValue = JSONObjectValue(),
    val filePath: String? = null,
    val partial: ScenarioStub? = null,
    val rawJsonData: JSONObjectValue = JSONObjectValue(),
    val name: String? = null,
    val preProcessorAttributes: PreProcessorAttributes? = null,
) {
    val isPartial: Boolean get() = partial != null

    val nameOrFileName: String? get() = name ?: filePath?.let { File(it).nameWithoutExtension }

    fun requestElsePartialRequest(): HttpRequest = partial?.request ?: request

    fun responseElsePartialResponse(): HttpResponse = partial?.response ?: response

    fun response(): HttpResponse = responseElsePartialResponse()

    fun responseStatus(): Int? = responseElsePartialResponse().status.takeIf { it != 0 }

    fun withName(name: String?): ScenarioStub = copy(name = name)

    fun updateRequest(request: HttpRequest): ScenarioStub =
        if (partial != null) copy(partial = partial.copy(request = request)) else copy(request = request)

    fun updateResponse(response: HttpResponse): ScenarioStub =
        if (partial != null) copy(partial = partial.copy(response = response)) else copy(response = response)

    fun toJSON(): JSONObjectValue {
        val requestAndResponse = mapOf(
            MOCK_HTTP_REQUEST to requestElsePartialRequest().toJSON(),
            MOCK_HTTP_RESPONSE to responseElsePartialResponse().toJSON(),
        )
        val body: Map<String, Value> = if (partial != null) mapOf(PARTIAL to JSONObjectValue(requestAndResponse)) else requestAndResponse
        return JSONObjectValue(
            listOfNotNull(
                name?.let { EXAMPLE_NAME to StringValue(it) },
                stubToken?.let { TRANSIENT_MOCK_ID to StringValue(it) },
                delayInMilliseconds?.let { DELAY_IN_MILLISECONDS to NumberValue(it) },
            ).toMap() + body + data.jsonObject
        )
    }

    companion object {
        fun parse(text: String): ScenarioStub = mockFromJSON(parsedJSONObject(text).jsonObject)

        fun parse(json: JSONObjectValue, strictMode: Boolean = false, filePath: String? = null): ScenarioStub =
            mockFromJSON(json.jsonObject, strictMode, filePath)

        fun readFromFile(file: File, strictMode: Boolean = false): ScenarioStub =
            mockFromJSON(parsedJSONObject(file.readText()).jsonObject, strictMode, file.path)
    }
}

private val knownKeys = setOf(MOCK_HTTP_REQUEST, MOCK_HTTP_RESPONSE, PARTIAL, TRANSIENT_MOCK_ID, DELAY_IN_SECONDS, DELAY_IN_MILLISECONDS, EXAMPLE_NAME)

/**
 * Reads an example written as JSON: `http-request` and `http-response` (or both under `partial`),
 * with optional `name`, `http-stub-id`, `delay-in-seconds` / `delay-in-milliseconds`. Other
 * top-level keys are kept in [ScenarioStub.data]. In strict mode an unknown key is an error.
 */
fun mockFromJSON(mockSpec: Map<String, Value>, strictMode: Boolean = false, filePath: String? = null): ScenarioStub {
    val partialJson = mockSpec[PARTIAL] as? JSONObjectValue
    val source = partialJson?.jsonObject ?: mockSpec

    val exampleLabel = filePath?.let { "Example $it" } ?: "The example"
    val requestJson = source[MOCK_HTTP_REQUEST] as? JSONObjectValue
        ?: throw ContractException("$exampleLabel has no \"$MOCK_HTTP_REQUEST\" object")
    val responseJson = source[MOCK_HTTP_RESPONSE] as? JSONObjectValue
        ?: throw ContractException("$exampleLabel has no \"$MOCK_HTTP_RESPONSE\" object")

    val unknownKeys = mockSpec.keys - knownKeys
    if (strictMode && unknownKeys.isNotEmpty())
        throw ContractException("$exampleLabel has unknown keys: ${unknownKeys.joinToString()}")

    val request = HttpRequest.fromJSONLenient(requestJson.jsonObject)
    val response = HttpResponse.fromJSONLenient(responseJson.jsonObject)

    val delay = mockSpec[DELAY_IN_MILLISECONDS]?.toStringLiteral()?.trim()?.toDoubleOrNull()?.toLong()
        ?: mockSpec[DELAY_IN_SECONDS]?.toStringLiteral()?.trim()?.toDoubleOrNull()?.let { (it * 1000).toLong() }

    val main = ScenarioStub(
        delayInMilliseconds = delay,
        stubToken = mockSpec[TRANSIENT_MOCK_ID]?.toStringLiteral(),
        data = JSONObjectValue(mockSpec.filterKeys { it !in knownKeys }),
        filePath = filePath,
        rawJsonData = JSONObjectValue(mockSpec),
        name = mockSpec[EXAMPLE_NAME]?.toStringLiteral(),
    )

    return if (partialJson != null) main.copy(partial = ScenarioStub(request = request, response = response))
    else main.copy(request = request, response = response)
}
