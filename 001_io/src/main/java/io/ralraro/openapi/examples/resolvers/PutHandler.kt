/*
 * Upserts a resource on PUT. After checking the path and that the body is a JSON object, handle
 * looks the resource up in the shared ExampleStore. A missing resource is built from the generated
 * response merged with the request body plus the path ID, and it is inserted. An existing one has
 * the request body merged with its stored body and is updated. In both cases the returned response
 * carries the same body that was written to the store.
 */
package io.ralraro.openapi.examples.resolvers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.mergeWith
import io.ralraro.openapi.examples2.ContractUtils
import io.ralraro.openapi.examples2.ExampleStore
import io.ralraro.stub.ResponseDetails

/**
 * Handles PUT requests by creating or updating resources.
 */
class PutHandler(store: ExampleStore) : StatefulResponseHandler(store) {
    override fun handle(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        details: ResponseDetails,
        monitorDetails: ResponseDetails?,
        onNotFound: (String) -> HttpResponse
    ): HttpResponse {
        if (ContractUtils.pathSegments(request.path).size <= 1) return response

        val idKey = ContractUtils.idParameterName(scenario.httpRequestPattern)
        // A non-object body is answered with a 400 error response built from the scenario's
        // response pattern instead of an exception.
        val body = request.body as? JSONObjectValue ?: return ContractUtils.errorResponse(
            responsePattern = scenario.resolvedResponseBodyPattern(),
            scenario = scenario,
            errorMessage = "Invalid request body for PUT operation. Required a JSON object but received: ${request.body::class.java.simpleName ?: "null"}",
            statusCode = 400
        )

        val path = ContractUtils.resourcePath(request)
        val idValues = ContractUtils.idValues(request, scenario)
        val storeResponse = service.findResponse(path, idValues)
        // The lookup above runs before this check; a missing ID throws ContractException here,
        // where PATCH throws IllegalArgumentException.
        val idValue = idValues[idKey] ?: throw ContractException(
            "PUT request for resource at path '$path' does not have a valid resource ID in the request path"
        )

        // Insert branch: responseWithBody gets no mandatory keys, then addIdToResponse writes
        // idValue under idKey using the scenario resolver.
        if (storeResponse == null) {
            val mergedBody = response.body.mergeWith(body)
            val enrichedResponse = ContractUtils.addIdToResponse(
                ContractUtils.responseWithBody(response, mergedBody, emptySet()), idValue, idKey, scenario.resolver
            )
            service.insert(path, enrichedResponse.body as JSONObjectValue, mapOf(idKey to idValue))
            return enrichedResponse
        }

        val storeResponseBody = storeResponse.responseBody
        // Update branch discards the generated body but keeps the generated response's other
        // fields through copy.
        val merged = response.copy(
            body = storeResponseBody.copy(ContractUtils.mergeJsonObjects(body, storeResponseBody, emptySet()))
        )
        service.update(path, merged.body as JSONObjectValue, mapOf(idKey to idValue))
        return merged
    }
}
