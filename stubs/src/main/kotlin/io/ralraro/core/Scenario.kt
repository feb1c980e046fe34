// Stand-in for the missing shared library: io.ralraro.core.Scenario, ScenarioDetailsForResult, ScenarioOperationProvider,
// testDescription (written from their callers).
package io.ralraro.core

import io.ralraro.conversions.OperationMetadata
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Examples
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.OpenAPIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.conversions.convertPathParameterStyle

/** What a test result report needs to know about the scenario it came from. */
interface ScenarioDetailsForResult {
    val ignoreFailure: Boolean
    val name: String
    fun testDescription(): String
    fun operationDescription(): String
    fun failureReportSubHeading(): String
}

/** Gives the reporting operation of a scenario (used by protocols that are not plain HTTP). */
interface ScenarioOperationProvider {
    fun operationFor(scenario: Scenario): APIOperation
}

/** "Scenario: <prefix> <operation> -> <example or change summary>" style test name. */
fun testDescription(prefix: String, operation: String, exampleName: String?, changeSummary: String?): String =
    listOfNotNull(
        prefix.takeIf { it.isNotBlank() },
        operation,
        exampleName?.takeIf { it.isNotBlank() }?.let { "| EX: $it" },
        changeSummary?.takeIf { it.isNotBlank() }?.let { "[$it]" },
    ).joinToString(" ").let { " Scenario: $it" }.trim()

private val allHttpMethods = listOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS", "TRACE")

/** One operation, one response status (and content types) of a contract: the request pattern and the response pattern. */
data class Scenario(
    override val name: String = "",
    val httpRequestPattern: HttpRequestPattern = HttpRequestPattern(),
    val httpResponsePattern: HttpResponsePattern = HttpResponsePattern(),
    val expectedFacts: Map<String, Value> = emptyMap(),
    val examples: List<Examples> = emptyList(),
    val patterns: Map<String, Pattern> = emptyMap(),
    override val ignoreFailure: Boolean = false,
    val isNegative: Boolean = false,
    val exampleName: String? = null,
    val exampleRow: Row? = null,
    val generativePrefix: String = "",
    val statusInDescription: String = httpResponsePattern.status.toString(),
    val descriptionFromPlugin: String? = null,
    val dictionary: Dictionary = Dictionary(),
    val operationMetadata: OperationMetadata? = null,
    val sourceSpecPath: String? = null,
    val ralraroProtocol: RalraroProtocol? = null,
    val specType: SpecType? = null,
    val overridesOriginalIdentifier: String? = null,
    val operationProvider: ScenarioOperationProvider? = null,
    val operationSourcePointer: String? = null,
    val attributeSelectionQueryParamKey: String = "fields",
    val mismatchMessages: MismatchMessages = DefaultMismatchMessages,
    val soapActionUnescaped: String? = null,
) : ScenarioDetailsForResult {
    val resolver: Resolver
        get() = Resolver(newPatterns = patterns, mismatchMessages = mismatchMessages, dictionary = dictionary)

    val method: String get() = httpRequestPattern.method ?: ""
    val path: String get() = httpRequestPattern.httpPathPattern?.path ?: ""
    val status: Int get() = httpResponsePattern.status
    val requestContentType: String? get() = httpRequestPattern.headersPattern.contentType
    val responseContentType: String? get() = httpResponsePattern.headersPattern.contentType

    val apiIdentifier: String get() = "$method $path $status"

    val defaultAPIDescription: String
        get() = "$method $path${requestContentType?.let { " ($it)" } ?: ""} -> $statusInDescription${responseContentType?.let { " ($it)" } ?: ""}"

    override fun testDescription(): String {
        val exampleLabel = exampleName ?: exampleRow?.name?.takeIf { it.isNotBlank() }
        val prefix = listOf(generativePrefix, if (isNegative) "-ve" else "").filter { it.isNotBlank() }.joinToString(" ")
        return testDescription(prefix, descriptionFromPlugin ?: defaultAPIDescription, exampleLabel, null)
    }

    override fun operationDescription(): String = "$method $path"

    override fun failureReportSubHeading(): String = "API: $defaultAPIDescription"

    /** The reporting operation: the provider's (GraphQL ...), else the OpenAPI method, path, content type and status. */
    fun toApiOperation(): APIOperation =
        operationProvider?.operationFor(this) ?: OpenAPIOperation(convertPathParameterStyle(path), method, requestContentType, status, responseContentType)

    fun isA2xxScenario(): Boolean = status in 200..299

    private fun resolverFor(mismatchMessages: MismatchMessages, flagsBased: FlagsBased?, isPartial: Boolean): Resolver {
        val base = resolver.copy(mismatchMessages = mismatchMessages)
        val updated = flagsBased?.update(base) ?: base
        return if (isPartial) updated.partializeKeyCheck() else updated
    }

    /** Checks a request against this scenario's request pattern. */
    fun matches(httpRequest: HttpRequest, mismatchMessages: MismatchMessages = DefaultMismatchMessages, flagsBased: FlagsBased? = null): Result =
        httpRequestPattern.matches(httpRequest, resolverFor(mismatchMessages, flagsBased, false))

    fun matchesRequest(httpRequest: HttpRequest, flagsBased: FlagsBased? = null, mismatchMessages: MismatchMessages = DefaultMismatchMessages): Result =
        matches(httpRequest, mismatchMessages, flagsBased)

    /** Checks a response against this scenario's response pattern. */
    fun matches(httpResponse: HttpResponse, mismatchMessages: MismatchMessages = DefaultMismatchMessages, unexpectedKeyCheck: UnexpectedKeyCheck? = null): Result {
        val base = resolver.copy(mismatchMessages = mismatchMessages)
        val r = unexpectedKeyCheck?.let { base.withUnexpectedKeyCheck(it) } ?: base
        return httpResponsePattern.matches(httpResponse, r)
    }

    /** Checks a request and a response (an example, or a recorded exchange) against this scenario. */
    fun matches(
        httpRequest: HttpRequest,
        httpResponse: HttpResponse,
        mismatchMessages: MismatchMessages = DefaultMismatchMessages,
        flagsBased: FlagsBased? = null,
        isPartial: Boolean = false,
        validateResponseOnly: Boolean = false,
    ): Result {
        val r = resolverFor(mismatchMessages, flagsBased, isPartial)
        val requestResult = if (validateResponseOnly) Result.Success() else httpRequestPattern.matches(httpRequest, r)
        if (requestResult is Result.Failure) return requestResult.updateScenario(this)
        return httpResponsePattern.matches(httpResponse, r).updateScenario(this)
    }

    /** A mock expectation: the request must match; the response must match status, headers and body. */
    fun matchesMock(request: HttpRequest, response: HttpResponse, mismatchMessages: MismatchMessages = DefaultMismatchMessages): Result =
        matches(request, response, mismatchMessages)

    fun matchesStatusAndContentType(response: HttpResponse): Boolean =
        response.status == status && matchesContentType(response)

    fun matchesContentType(response: HttpResponse): Boolean {
        val expected = responseContentType ?: return true
        val actual = response.contentType() ?: return response.body is NoBodyValue || response.body.toStringLiteral().isEmpty()
        return sameMediaType(expected, actual)
    }

    /** The request (method, path and content type) identifies this operation, and the status is this scenario's. */
    fun identifierMatchesRequestForResponseStatus(request: HttpRequest, status: Int): Boolean {
        if (status != this.status) return false
        if (!httpRequestPattern.matchesMethod(request.method).isSuccess()) return false
        if (!httpRequestPattern.matchesPath(request.path ?: "/", resolver).isSuccess()) return false
        val expected = requestContentType ?: return true
        val actual = request.contentType() ?: return true
        return sameMediaType(expected, actual)
    }

    fun identifierMatchesRequest(request: HttpRequest, response: HttpResponse? = null): Boolean =
        identifierMatchesRequestForResponseStatus(request, response?.status ?: status)

    fun resolvedResponseBodyPattern(): Pattern = resolvedHop(httpResponsePattern.body, resolver)

    /** A request of this scenario: an example's own request, else one with the request pattern narrowed to the row's values. */
    fun generateHttpRequest(flagsBased: FlagsBased? = null): HttpRequest {
        exampleRow?.scenarioStub?.let { return it.requestElsePartialRequest() }
        val r = flagsBased?.update(resolver) ?: resolver
        val pattern = exampleRow?.let { row ->
            httpRequestPattern.newBasedOn(row, r).mapNotNull { (it as? io.ralraro.core.pattern.HasValue)?.value }.firstOrNull()
        } ?: httpRequestPattern
        return pattern.generate(r)
    }

    fun generateHttpResponse(flagsBased: FlagsBased? = null): HttpResponse =
        httpResponsePattern.generateResponse(flagsBased?.update(resolver) ?: resolver)

    /** The response to serve for a mock expectation: the expectation's own values where given, generated ones elsewhere. */
    fun resolverAndResponseForExpectation(response: HttpResponse): Pair<Resolver, HttpResponse> {
        val r = resolver
        val body = when {
            response.body is NoBodyValue || (response.body is EmptyString && httpResponsePattern.body !is NoBodyPattern) ->
                if (httpResponsePattern.body is NoBodyPattern) EmptyString else r.generate(httpResponsePattern.body)
            else -> response.body
        }
        val headers = httpResponsePattern.headersPattern.generate(r) + response.headers
        return r to response.copy(status = if (response.status == 0) status else response.status, headers = headers, body = body)
    }

    /** Keys the client asked for through the attribute selection query parameter (e.g. ?fields=id,name). */
    fun fieldsToBeMadeMandatoryBasedOnAttributeSelection(queryParams: QueryParameters?): Set<String> =
        queryParams?.getValues(attributeSelectionQueryParamKey)?.flatMap { it.split(",") }?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
            ?: emptySet()

    /** Resolves $(...) lookups in the request from the substitution store. */
    fun resolveRequestSubstitutions(httpRequest: HttpRequest, substitution: Substitution): HttpRequest =
        httpRequest.copy(
            path = httpRequest.path?.let { substitution.substitute(StringValue(it)).toStringLiteral() },
            headers = httpRequest.headers.mapValues { substitution.substitute(StringValue(it.value)).toStringLiteral() },
            queryParams = QueryParameters(httpRequest.queryParams.paramPairs.map { (k, v) -> k to substitution.substitute(StringValue(v)).toStringLiteral() }),
            body = substitution.substitute(httpRequest.body),
        )

    /** A method the path does not allow (for a 405 example), or null when the operation allows them all. */
    fun disallowedMethodFor405Example(allowedMethods: Set<String> = setOf(method)): String? =
        allHttpMethods.firstOrNull { it !in allowedMethods.map { m -> m.uppercase() } && it != "HEAD" && it != "OPTIONS" && it != "TRACE" }

    /** The request with a content type the operation does not accept (for a 415 example). */
    fun requestWithValidUnsupportedContentTypeFor415Example(request: HttpRequest): HttpRequest? {
        val candidates = listOf("application/json", "application/xml", "text/plain", "application/x-www-form-urlencoded", "application/octet-stream")
        val accepted = requestContentType
        val unsupported = candidates.firstOrNull { accepted == null || !sameMediaType(accepted, it) } ?: return null
        return request.updateHeader("Content-Type", unsupported)
    }

    /**
     * Makes an example fit the scenario: parts that do not match are generated afresh from the
     * pattern, parts that match are kept.
     */
    fun fixRequestResponse(httpRequest: HttpRequest, httpResponse: HttpResponse?, flagsBased: FlagsBased? = null, isPartial: Boolean = false): Pair<HttpRequest, HttpResponse> {
        val r = resolverFor(DefaultMismatchMessages, flagsBased, isPartial)
        val generatedRequest = httpRequestPattern.generate(r)
        val path = httpRequest.path?.takeIf { httpRequestPattern.matchesPath(it, r).isSuccess() } ?: generatedRequest.path
        val fixedHeaders = httpRequestPattern.headersPattern.pattern.entries.associate { (rawKey, pattern) ->
            val key = rawKey.removeSuffix("?")
            val actual = getCaseInsensitive(httpRequest.headers, key)?.value
            key to (actual?.takeIf { matchText(pattern, it, r).isSuccess() } ?: generatedRequest.headers[key])
        }.filterValues { it != null }.mapValues { it.value!! }
        val extraHeaders = httpRequest.headers.filterKeys { k -> fixedHeaders.keys.none { it.equals(k, true) } }
        val fixedQuery = httpRequestPattern.httpQueryParamPattern.queryPatterns.entries.mapNotNull { (rawKey, pattern) ->
            val key = rawKey.removeSuffix("?")
            val actual = httpRequest.queryParams[key]
            val value = actual?.takeIf { matchText(pattern, it, r).isSuccess() } ?: generatedRequest.queryParams[key]
            value?.let { key to it }
        }
        val fixedBody = fixValue(httpRequestPattern.body, httpRequest.body, generatedRequest.body, r)
        val fixedRequest = httpRequest.copy(
            method = httpRequest.method ?: method,
            path = path,
            headers = extraHeaders + fixedHeaders,
            queryParams = QueryParameters(fixedQuery),
            body = fixedBody,
        )

        val generatedResponse = httpResponsePattern.generateResponse(r)
        val response = httpResponse ?: generatedResponse
        val fixedResponse = response.copy(
            status = status,
            headers = response.headers + httpResponsePattern.headersPattern.pattern.keys.map { it.removeSuffix("?") }
                .filter { k -> response.headers.keys.none { it.equals(k, true) } }
                .mapNotNull { k -> generatedResponse.headers[k]?.let { k to it } },
            body = fixValue(httpResponsePattern.body, response.body, generatedResponse.body, r),
        )
        return fixedRequest to fixedResponse
    }

    private fun fixValue(pattern: Pattern, actual: Value, generated: Value, resolver: Resolver): Value {
        if (matchBody(pattern, actual, resolver).isSuccess()) return actual
        return try { pattern.fixValue(actual, resolver) } catch (e: Exception) { generated }.let { fixed ->
            if (matchBody(pattern, fixed, resolver).isSuccess()) fixed else generated
        }
    }

    /** Tests for this scenario: one per example row, or one generated test when there are none. */
    fun generateTestScenarios(flagsBased: FlagsBased? = null): Sequence<ReturnValue<Scenario>> {
        val rows = examples.flatMap { it.rows }
        if (rows.isEmpty()) return sequenceOf(io.ralraro.core.pattern.HasValue(this))
        return rows.asSequence().map { row -> io.ralraro.core.pattern.HasValue(copy(exampleRow = row, exampleName = row.name.ifBlank { null })) }
    }

    override fun toString(): String = testDescription()
}

private typealias ReturnValue<T> = io.ralraro.core.pattern.ReturnValue<T>
