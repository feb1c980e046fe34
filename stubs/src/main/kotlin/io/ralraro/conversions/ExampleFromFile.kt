// Stand-in for the missing shared library: io.ralraro.conversions.ExampleFromFile (written from its callers).
package io.ralraro.conversions

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.mock.MOCK_HTTP_REQUEST
import io.ralraro.mock.MOCK_HTTP_RESPONSE
import io.ralraro.mock.PARTIAL
import io.ralraro.mock.ScenarioStub
import java.io.File

/** An external example file: a request and the response expected for it (or a partial example). */
class ExampleFromFile private constructor(
    val json: JSONObjectValue,
    val file: File,
    val scenarioStub: ScenarioStub,
    val useCurrentBaseUrl: Boolean,
) {
    constructor(json: JSONObjectValue, file: File, useCurrentBaseUrl: Boolean = true) :
        this(json, file, ScenarioStub.parse(json, false, file.path), useCurrentBaseUrl)

    constructor(file: File, useCurrentBaseUrl: Boolean = true) : this(readExampleJson(file), file, useCurrentBaseUrl)

    constructor(scenarioStub: ScenarioStub, file: File) : this(scenarioStub.toJSON(), file, scenarioStub.copy(filePath = scenarioStub.filePath ?: file.path), true)

    val request: HttpRequest get() = scenarioStub.requestElsePartialRequest()
    val response: HttpResponse get() = scenarioStub.response()
    val requestBody: Value get() = request.body
    val responseBody: Value get() = response.body
    val isPartial: Boolean get() = scenarioStub.isPartial

    /** Success when the file holds an http-request and an http-response (directly or under partial). */
    val validationErrors: Result
        get() {
            val source = (json.jsonObject[PARTIAL] as? JSONObjectValue)?.jsonObject ?: json.jsonObject
            val missing = listOf(MOCK_HTTP_REQUEST, MOCK_HTTP_RESPONSE).filter { source[it] !is JSONObjectValue }
            return if (missing.isEmpty()) Result.Success()
            else Result.Failure("Example ${file.name} lacks ${missing.joinToString(" and ")}")
        }

    fun withRequest(request: HttpRequest): ExampleFromFile =
        ExampleFromFile(scenarioStub.updateRequest(request), file)

    /** The example as a row: path, query and header values and the request body, by name. */
    fun toRow(): Row {
        val cells = linkedMapOf<String, String>()
        request.queryParams.asMap().forEach { (k, v) -> cells[k] = v }
        request.headers.forEach { (k, v) -> cells[k] = v }
        if (request.body.toStringLiteral().isNotEmpty()) cells["(REQUEST-BODY)"] = request.body.toStringLiteral()
        return Row(cells.keys.toList(), cells.values.toList(), name = file.nameWithoutExtension).noteRequestBody()
    }

    override fun toString(): String = "ExampleFromFile(${file.path})"

    companion object {
        private fun readExampleJson(file: File): JSONObjectValue {
            if (!file.isFile) throw ContractException("Example file ${file.path} does not exist")
            return try { parsedJSONObject(file.readText()) } catch (e: ContractException) {
                throw ContractException("Example file ${file.path} is not a JSON object: ${e.message}", exceptionCause = e)
            }
        }

        /** HasValue for a request/response example, HasFailure for other JSON (e.g. a schema example), HasException when unreadable. */
        fun fromFile(file: File): ReturnValue<ExampleFromFile> = try {
            val json = readExampleJson(file)
            val source = (json.jsonObject[PARTIAL] as? JSONObjectValue)?.jsonObject ?: json.jsonObject
            if (source[MOCK_HTTP_REQUEST] == null && source[MOCK_HTTP_RESPONSE] == null)
                HasFailure(Result.Failure("${file.name} is not a request/response example"))
            else HasValue(ExampleFromFile(json, file))
        } catch (e: Exception) {
            HasException(e)
        }
    }
}
