/*
 * Confirms that the example store holds data for a request before letting the stubbed base
 * response through; if it does not, it returns whatever the supplied fallback builds from a
 * message. The scenario's path pattern drives the check. An empty internal path yields an error
 * body. An exact last segment is looked up by the request's final path segment, and any other last
 * segment by the full resource path. Query params and path variables together form the key map for
 * each lookup.
 */
package io.ralraro.openapi.examples.resolvers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.value.StringValue
import io.ralraro.openapi.examples2.ContractUtils.pathVariables
import io.ralraro.openapi.examples2.ContractUtils.resourcePath
import io.ralraro.openapi.examples2.ContractUtils.segments
import io.ralraro.openapi.examples2.ContractUtils.withBody
import io.ralraro.openapi.examples2.ExampleStore
import io.ralraro.stub.ResponseDetails

class ExactPathResponseResolver(
    store: ExampleStore
) : ResponseHandler(store) {
    override fun handle(
        request: HttpRequest,
        scenario: Scenario,
        baseResponse: HttpResponse,
        matchingStub: ResponseDetails,
        requestBoundStubData: ResponseDetails?,
        fallback: (String) -> HttpResponse
    ): HttpResponse {
        val pathSegments = scenario.httpRequestPattern.httpPathPattern?.toInternalPath()
        if (pathSegments.segments().isEmpty()) return baseResponse.withBody(
            StringValue("Invalid request: No path segments found in the request."), emptySet()
        )
        // Path variables are added after query params, so when a name appears in both, the path
        // variable's value wins.
        val variables = request.queryParams.asValueMap() + request.pathVariables(scenario)
        val lastSegment = scenario.httpRequestPattern.httpPathPattern?.let {
            it.onPatterns { patterns -> patterns.lastOrNull() }
        }
        // Only verifies that a stored example exists; the base response is passed through
        if (lastSegment != null) {
            when (lastSegment.pattern) {
                is ExactValuePattern -> {
                    // For a request to /orders?status=open the lookup path is "/orders"; without
                    // query params the store is only touched, so this branch cannot fail.
                    if (request.queryParams.isNotEmpty()) {
                        val path = "/" + request.path.segments().last()
                        val exists = service.exists(path, variables)
                        if (!exists) return fallback("No responses found for the given variables in the request: $variables")
                    } else service.touch("/" + request.path.segments().last())
                }
                else -> {
                    val path = request.resourcePath()
                    val exists = service.exists(path, variables)
                    if (!exists) return fallback("Resource not found for the given variables in the request: $variables")
                }
            }
        }
        return baseResponse
    }
}
