package io.ralraro.openapi.messages.handler

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.jsonoperator.RequestOperator
import io.ralraro.core.jsonoperator.RequestResponseOperator
import io.ralraro.core.jsonoperator.ResponseOperator
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.utilities.Utilities
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler
import io.ralraro.test.TestResultRecord
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Handles `GET /_ralraro/messages`.
 *
 * The query parameters are parsed into [RetrievePredicate]s; a malformed query yields a 400 response.
 * Each supplied test result record is turned into a [RequestResponseOperator], kept only if every
 * predicate matches it, and serialized as a scenario stub JSON object whose request and response
 * carry a `time-stamp` taken from the record's request and response times.
 *
 * The response is a JSON array of the serialized records. Records that fail to serialize are left out
 * and counted in the `X-Ralraro-Serialization-Failure-Count` header. Unexpected errors yield a 500 response.
 */
class MessagesRetrieveHandler(
    private val recordsSupplier: () -> List<TestResultRecord>,
) : RequestHandler {
    override val name: String = "Retrieve Messages Handler"

    override fun handleRequest(httpRequest: HttpRequest, baseUrl: String): HttpStubResponse? {
        if (!isMessagesRequest(httpRequest)) return null
        val predicates = RetrievePredicate.parsePredicates(httpRequest.queryParams.asValueMap())
        // A malformed query returns 400 before any record is read.
        if (predicates is ReturnFailure) return failureResponse(predicates)
        // Anything thrown while reading records, building operators or matching predicates becomes
        // a 500 whose body carries the cause and stack trace.
        return runCatching { buildMessagesResponse(predicates.value) }.getOrElse { throwable ->
            logger.log(throwable, "Unexpected error while retrieving messages")
            errorResponse(500, Utilities.exceptionCauseMessage(throwable) + "\n\n" + throwable.stackTraceToString())
        }
    }

    private fun buildMessagesResponse(predicates: List<RetrievePredicate>): HttpStubResponse {
        // The sequence keeps records in supplier order. Serialization runs only for records that
        // pass every predicate.
        val representations = recordsSupplier.invoke().asSequence()
            .map { it to buildOperator(it) }
            .filter { (_, operator) -> predicates.all { it.matches(operator) } }
            .map { (record, operator) -> serializePair(record, operator) }
            .toList()

        // Only records that passed the filters can count as failures.
        val serializationFailures = representations.count { it == null }
        val messages = representations.filterNotNull()

        return successResponse(messages, serializationFailures)
    }

    private fun failureResponse(failure: ReturnFailure): HttpStubResponse {
        val message = failure.toFailure().reportString()
        logger.log(message)
        return errorResponse(BAD_REQUEST, message)
    }

    private fun isMessagesRequest(httpRequest: HttpRequest) = httpRequest.path == "/_ralraro/messages" && httpRequest.method == "GET"

    /**
     * Builds the request/response operator for a record. Prefers the scenario's path pattern and
     * resolver; falls back to a pattern built from the request path and a default resolver.
     */
    private fun buildOperator(record: TestResultRecord): RequestResponseOperator {
        val scenarioResult = record.scenarioResult
        // Falls back to a pattern from the raw request path and a default resolver when there is
        // no scenario result, the scenario is not a Scenario, or it has no path pattern. A record
        // with no request uses a pattern built from an empty path.
        val (pathPattern, resolver) = scenarioResult?.scenario?.let { it as? Scenario }
            ?.let { scenario -> scenario.httpRequestPattern.httpPathPattern?.let { path -> path to scenario.resolver } }
            ?: (HttpPathPattern.from(record.request?.path.orEmpty()) to Resolver())

        // Missing requests or responses become empty defaults, so every record still yields an
        // operator that predicates can test.
        val request = record.request ?: HttpRequest()
        val jsonRequest = RequestOperator.from(request, pathPattern, resolver)
        return RequestResponseOperator(jsonRequest, ResponseOperator.from(record.response ?: HttpResponse()))
    }

    /**
     * Catches every Throwable so that one record that cannot be serialized is dropped and counted
     * instead of failing the whole response. Errors from building the operator or matching
     * predicates are not caught here and still produce a 500.
     */
    private fun serializePair(record: TestResultRecord, operator: RequestResponseOperator): JSONObjectValue? = try {
        operator.finalizeToScenarioStub().value.toJSON().withTimestamps(record.requestTime, record.responseTime)
    } catch (e: Throwable) {
        logger.log(e, "Failed to serialize request/response")
        null
    }

    private fun JSONObjectValue.withTimestamps(requestTime: Instant?, responseTime: Instant?): JSONObjectValue {
        val request = getJSONObjectValue("http-request").withTimestamp(requestTime)
        val response = getJSONObjectValue("http-response").withTimestamp(responseTime)
        // Map addition replaces the existing request and response entries and keeps every other
        // key.
        return copy(jsonObject + mapOf("http-request" to request, "http-response" to response))
    }

    private fun JSONObjectValue.withTimestamp(timestamp: Instant?): JSONObjectValue {
        // With no time, the object is returned as is and no time-stamp key is added.
        timestamp ?: return this
        val serialized = DateTimeFormatter.ISO_INSTANT.format(timestamp)
        return copy(jsonObject + (timeStampKey to StringValue(serialized)))
    }

    private fun successResponse(messages: List<JSONObjectValue>, failureCount: Int): HttpStubResponse {
        val headers = buildMap {
            put(HttpHeaders.ContentType, ContentType.Application.Json.toString())
            // The header is absent when nothing failed, so clients must treat absence as zero.
            if (failureCount > 0) put(serializationFailureCountHeader, failureCount.toString())
        }
        val response = HttpResponse(OK, headers, JSONArrayValue(messages))
        return HttpStubResponse(response, isInternal = true)
    }

    private fun errorResponse(status: Int, message: String) =
        HttpStubResponse(HttpResponse(status, mapOf(HttpHeaders.ContentType to ContentType.Application.Json.toString(), "X-Ralraro-Result" to "failure"), JSONObjectValue(mapOf("error" to StringValue(message)))), isInternal = true)

    companion object {
        private const val timeStampKey = "time-stamp"
        private const val serializationFailureCountHeader = "X-Ralraro-Serialization-Failure-Count"
    }
}
