/*
 * Applies a PATCH to a resource held in the shared ExampleStore. handle checks the path and
 * resource ID, confirms the resource exists, builds a merged body, writes it back with update and
 * returns it. mergePatchBody layers three sources in a fixed order: a freshly generated object
 * from the success response pattern, then the stored body, then the request body. Each merge is
 * given the configured non-patchable keys. When the request expects an accepted response,
 * generateMonitoredResponse registers a monitor value and rewrites the Link header instead of
 * returning the body directly.
 */
package io.ralraro.openapi.examples.resolvers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.openapi.examples2.ContractUtils
import io.ralraro.openapi.examples2.ExampleStore
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.generateHttpResponseFrom

/**
 * Handles PATCH requests by updating existing resources with partial data.
 */
class PatchHandler(
    store: ExampleStore,
    private val ralraroConfig: RalraroConfig
) : StatefulResponseHandler(store) {
    override fun handle(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        details: ResponseDetails,
        monitorDetails: ResponseDetails?,
        onNotFound: (String) -> HttpResponse
    ): HttpResponse {
        // Paths with at most one segment, such as a bare collection path, pass straight through:
        // the generated response is returned untouched and the store is not changed.
        if (ContractUtils.pathSegments(request.path).size <= 1) return response

        val idKey = ContractUtils.idParameterName(scenario.httpRequestPattern)
        // Keys picked through attribute-selection query parameters; they are handed to
        // responseWithBody only when shaping a direct, non-monitored reply.
        val mandatoryKeys = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)

        val path = ContractUtils.resourcePath(request)
        // A missing ID under the key named by the request pattern is thrown as an error, not
        // answered through onNotFound.
        val idValue = ContractUtils.idValues(request, scenario)[idKey] ?: throw IllegalArgumentException(
            "PATCH request for resource at path '$path' does not have a valid resource ID in the request path"
        )

        // Existence is checked before any merging, so an unknown ID produces the caller's
        // not-found response and nothing is written.
        if (service.findResponse(path, ContractUtils.idValues(request, scenario)) == null) {
            return onNotFound("Resource with ID '$idValue' not found at path '$path'.")
        }

        // A null merge result (non-object request body, no JSON success pattern, resolver or
        // stored body) leaves the store unchanged and returns the generated response.
        val mergedBody = mergePatchBody(request, path, details, scenario) ?: return response
        // The update is keyed by the single ID entry, e.g. mapOf("id" to 42), not by every ID
        // value in the path.
        service.update(path, mergedBody, mapOf(idKey to idValue))
        return if (request.isRequestExpectingAcceptedResponse())
            generateMonitoredResponse(monitorDetails, mergedBody, request, response, scenario)
        else ContractUtils.responseWithBody(response, mergedBody, mandatoryKeys)
    }

    /**
     * Returns null as soon as any input needed for the merge is absent; otherwise the result is
     * built on a generated base object with the stored body and then the request body merged onto
     * it.
     */
    private fun mergePatchBody(
        request: HttpRequest,
        path: String,
        details: ResponseDetails,
        scenario: Scenario
    ): JSONObjectValue? {
        val body = request.body as? JSONObjectValue ?: return null
        val pattern = ContractUtils.jsonResponsePattern(details) ?: return null
        val successResponse = details.successResponse ?: return null
        val resolver = successResponse.resolver ?: return null

        // Generation uses a copy of the success resolver with its jsonObjectResolver replaced,
        // while the original resolver is used for both merges below.
        val generated = pattern.generate(resolver.copy(jsonObjectResolver = JSONObjectResolver(true)))
        val existing = service.findResponse(path, ContractUtils.idValues(request, scenario))?.responseBody ?: return null
        // First layer: the stored body merged with the generated base, with the result wrapped
        // through copy on the generated object.
        val intermediate = generated.copy(
            ContractUtils.mergeValues(existing, generated, pattern, resolver, ralraroConfig.virtualServiceNonPatchableKeys)
        )

        // Second layer: the request body merged with that intermediate object, so patched fields
        // are applied after the stored values.
        return intermediate.copy(
            ContractUtils.mergeValues(body, intermediate, pattern, resolver, ralraroConfig.virtualServiceNonPatchableKeys)
        )
    }

    /**
     * Reached only for requests expecting an accepted response; it throws when no monitor details
     * were supplied.
     */
    private fun generateMonitoredResponse(
        details: ResponseDetails?,
        body: JSONObjectValue,
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario
    ): HttpResponse {
        val idKey = ContractUtils.idParameterName(scenario.httpRequestPattern)
        if (details == null) throw ContractUtils.missingDetailsException()

        val key = ExampleStore.buildKey(idKey, body)
        // The monitor entry is created under "/monitor"; the key built from idKey and the body and
        // this value both end up in the Link header.
        val value = service.generateMonitorValue("/monitor", body, response, request, scenario.resolver, idKey)

        // The Link header of the generated response is replaced by the monitor header, built from
        // the monitor key and value.
        return generateHttpResponseFrom(details, request, true).let { res ->
            res.copy(
                // The Link header points to the monitor; every other header passes through
                headers = res.headers.mapValues { (headerName, headerValue) ->
                    if (!headerName.equals("Link", ignoreCase = true)) headerValue
                    else ContractUtils.monitorHeader(ContractUtils.splitRequest(request).first, key, value.toStringLiteral())
                }
            )
        }
    }
}
