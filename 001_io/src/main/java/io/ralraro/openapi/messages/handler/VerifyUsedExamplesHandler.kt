/*
 * Serves the verify endpoint by reporting how many test result records used each requested
 * example. Requests to any other path get null. A request must carry exactly one query parameter,
 * exampleIds, and each failed check returns a bad-request response with a message.
 */
package io.ralraro.openapi.messages.handler

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler
import io.ralraro.test.TestResultRecord

class VerifyUsedExamplesHandler(private val recordsSupplier: () -> List<TestResultRecord>): RequestHandler {
    private val queryParamName = "exampleIds"

    override val name: String
        get() = "Verify Used Examples Handler"

    override fun handleRequest(httpRequest: HttpRequest, baseUrl: String): HttpStubResponse? {

        if(httpRequest.path == "/_ralraro/verify") {
            val paramCount = httpRequest.queryParams.asMap().size
            if(paramCount != 1) return httpStubResponse(HttpResponse(BAD_REQUEST, "Expected exactly one query parameter named '$queryParamName' but got $paramCount"))

            if(!httpRequest.queryParams.asMap().containsKey(queryParamName)) {
                return httpStubResponse(HttpResponse(BAD_REQUEST, "Expected query parameter named '$queryParamName' but got '${httpRequest.queryParams.asMap().keys.single()}'"))
            }

            val examplesQueryParamValue = httpRequest.queryParams.asMap()[queryParamName] ?: ""

            // Example: ' a, b,,a' becomes the set a, b, because values are trimmed, empty entries
            // are dropped and duplicates are merged.
            val exampleIds = examplesQueryParamValue.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            if(exampleIds.isEmpty()) {
                return httpStubResponse(HttpResponse(BAD_REQUEST, "Expected query parameter named '$queryParamName' to have at least one non-blank value"))
            }

            // Records are fetched on each request, so the counts reflect whatever the supplier
            // holds at call time.
            val records = recordsSupplier()

            val usedExamples = records.mapNotNull { it.exampleId }

            val usedExamplesCount = usedExamples.groupBy { it }.mapValues { (_, values) -> values.size }

            // Each requested ID gets its count, with zero for IDs never used: records a, a, c with
            // IDs a, b give a=2, b=0.
            val result = exampleIds.associateWith {
                usedExamplesCount[it] ?: 0
            }

            val jsonResult = mapOf(
                "Content-Type" to "application/json"
            ).let { headers ->
                ObjectMapper().writeValueAsString(result).let {
                    HttpResponse(OK, it, headers)
                }
            }

            return httpStubResponse(jsonResult,)
        }

        return null
    }
}
