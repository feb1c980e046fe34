/*
 * Builds the body of a stubbed response from examples in the store. handle picks one of two routes
 * with isExactPathGet. A GET whose path ends in an exact segment is served as the collection
 * stored under the request's last segment. Anything else is served as one stored object found by
 * resource path. Both routes key the lookup on query params plus path variables and mark the
 * fields chosen by attribute selection as mandatory, and a miss goes to the fallback.
 */
package io.ralraro.openapi.examples.resolvers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.examples2.CachedResponse
import io.ralraro.openapi.examples2.ContractUtils.deepMergeWith
import io.ralraro.openapi.examples2.ContractUtils.pathVariables
import io.ralraro.openapi.examples2.ContractUtils.resourcePath
import io.ralraro.openapi.examples2.ContractUtils.responseBodyPattern
import io.ralraro.openapi.examples2.ContractUtils.segments
import io.ralraro.openapi.examples2.ContractUtils.withBody
import io.ralraro.openapi.examples2.ExampleStore
import io.ralraro.stub.ResponseDetails

class PatternPathResponseResolver(
    store: ExampleStore
) : ResponseHandler(store) {
    override fun handle(
        request: HttpRequest,
        scenario: Scenario,
        baseResponse: HttpResponse,
        stub: ResponseDetails,
        specStubMatch: ResponseDetails?,
        fallback: (String) -> HttpResponse
    ): HttpResponse {
        return when {
            // The elvis applies only to the object route; resolveObject returns null only when the
            // stub has no response body pattern, because a missing resource already returns the
            // fallback's response.
            isExactPathGet(request, scenario) -> resolveCollection(request, baseResponse, scenario, fallback)
            else -> resolveObject(request, baseResponse, scenario, stub, fallback)
                ?: fallback("No response found for the request: $request")
        }
    }

    /**
     * The seeder uses this same test, so stored paths match the ones looked up here. Any non-GET
     * gives false. GET /orders gives true from its single request segment before the pattern is
     * read. GET /orders/42 with a non-exact last pattern gives false.
     */
    fun isExactPathGet(baseScenario: HttpRequest, scenario: Scenario): Boolean {
        if (baseScenario.method != "GET") return false
        val pathSegments = scenario.httpRequestPattern.httpPathPattern?.toInternalPath()
        if (baseScenario.path.segments().size == 1) return true
        if (pathSegments.segments().isEmpty()) return false
        // Without a resolvable last segment the path is treated as exact
        return scenario.httpRequestPattern.httpPathPattern?.let {
            it.onPatterns { patterns -> patterns.lastOrNull() }
        }?.let { it.pattern is ExactValuePattern } ?: true
    }

    private fun resolveCollection(
        baseScenario: HttpRequest,
        baseResponse: HttpResponse,
        scenario: Scenario,
        fallback: (String) -> HttpResponse
    ): HttpResponse {
        val mandatoryFields = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(baseScenario.queryParams)
        val variables = baseScenario.queryParams.asValueMap() + baseScenario.pathVariables(scenario)
        val value = service.findAll("/" + baseScenario.path.segments().last(), mandatoryFields, variables)

        // An empty result is an error only when query params were given; a plain collection GET
        // returns the empty list as its body.
        if (value.list.isEmpty() && baseScenario.queryParams.isNotEmpty()) {
            return fallback("No responses found for the request with query params: ${baseScenario.queryParams.asJsonMap()}")
        }

        return baseResponse.withBody(value, mandatoryFields)
    }

    private fun resolveObject(
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario,
        stub: ResponseDetails,
        fallback: (String) -> HttpResponse
    ): HttpResponse? {
        val mandatoryFields = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)
        val queryVariables = request.queryParams.asValueMap()
        val variables = queryVariables + request.pathVariables(scenario)
        // A missing resource returns the fallback's response here, so handle's own fallback is not
        // reached for this case.
        val resource = findResourceObject(request, variables)
            ?: return fallback("Resource not found for the given variables in the request: $variables")

        // Generate a complete object from the response pattern, then merge the stored resource into it
        val contentType = stub.responseBodyPattern() ?: return null
        val dummy = contentType.generate(scenario.resolver.copy(jsonObjectResolver = JSONObjectResolver(true)))
        val updatedResource = dummy.copy(resource.deepMergeWith(dummy, contentType, scenario.resolver))
        return response.withBody(body = updatedResource, mandatoryFields)
    }

    /**
     * Looks up by the request's full resource path and the key map; returns null when no cached
     * response exists for them.
     */
    private fun findResourceObject(request: HttpRequest, map: Map<String, Value>): JSONObjectValue? {
        val cachedResponse: CachedResponse? = service.find(
            baseRequest = request.resourcePath(),
            keyDataMap = map,
        )
        return cachedResponse?.responseBody
    }
}
