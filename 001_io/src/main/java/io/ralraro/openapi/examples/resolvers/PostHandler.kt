/*
 * Creates a resource from a POST. handle merges the request body and path IDs into the generated
 * response, may trim optional keys, saves the resource in the shared ExampleStore with its foreign
 * keys, and returns either the body or a monitor response. buildMergedBody produces what the
 * client receives, while saveResource stores a separate resource that also folds in the request
 * body and path IDs. Foreign keys come from the scenario's x-foreign-keys extension and are
 * renamed through the store before saving.
 */
package io.ralraro.openapi.examples.resolvers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.mergeWith
import io.ralraro.openapi.examples2.ContractUtils
import io.ralraro.openapi.examples2.ExampleStore
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.generateHttpResponseFrom

/**
 * Handles POST requests by creating new resources and storing them in the service.
 */
class PostHandler(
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

        // The ID key comes from resourceIdKey, whereas the PATCH and PUT handlers use
        // idParameterName on the request pattern.
        val idKey = ContractUtils.resourceIdKey(scenario)

        // Without a JSON response pattern nothing is created and the generated response is
        // returned unchanged.
        val pattern = ContractUtils.jsonResponsePattern(details) ?: return response
        val mandatoryKeys = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)

        // Null when either the request or the response body is not a JSON object; the store is
        // then left untouched.
        val mergedBody = buildMergedBody(request, response, scenario, idKey, pattern) ?: return response

        // Optional keys are trimmed only when no attributes were selected; with a selection the
        // merged body is kept whole for responseWithBody to shape.
        val body = if (mandatoryKeys.isEmpty()) {
            mergedBody.eliminateOptionalKeys(request, details)
        } else {
            mergedBody
        }

        // The store is written before either response branch, so both the monitored and the direct
        // reply follow a completed create.
        saveResource(request, body, scenario, idKey)

        return if (request.isRequestExpectingAcceptedResponse())
            generateMonitoredResponse(monitorDetails, body, request, response, scenario)
        else ContractUtils.responseWithBody(response, body, mandatoryKeys)
    }

    /**
     * A non-object request body stores the returned body as is; a JSON object request body is
     * first combined with the path ID values and then merged with body through mergeWith.
     */
    private fun saveResource(
        request: HttpRequest,
        body: JSONObjectValue,
        scenario: Scenario,
        idKey: String
    ) {
        val requestBody = request.body
        val resource = if (requestBody !is JSONObjectValue) {
            body
        } else {
            body.mergeWith(
                JSONObjectValue(
                    ContractUtils.mergeJsonObjects(JSONObjectValue(ContractUtils.idValues(request, scenario)), requestBody)
                )
            ) as JSONObjectValue
        }
        val foreignKeys = translateForeignKeys(scenario, resource)
        // Only the last path segment names the collection, e.g. "/users/7/orders" is stored under
        // "/orders".
        val path = "/${ContractUtils.pathSegments(request.path).last()}"
        // The ID is read from the returned body rather than the request, falling back to
        // emptyString when the key is absent.
        val idValue = body.findFirstChildByPath(idKey) ?: emptyString
        service.create(path, resource, mapOf(idKey to idValue), foreignKeys)
    }

    /**
     * Path ID values are added to the request fields, and map plus keeps the right-hand value on
     * clashes, so a path ID replaces a same-named body field. That object is merged with the
     * generated response, and the ID entry is then resolved through the store.
     */
    private fun buildMergedBody(
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario,
        idKey: String,
        pattern: JSONObjectPattern
    ): JSONObjectValue? {
        val requestJson = request.body as? JSONObjectValue
        val responseJson = response.body as? JSONObjectValue
        if (responseJson == null || requestJson == null) return null

        val idMap = ContractUtils.idValues(request, scenario)
        val patchedRequest = requestJson.copy(
            jsonObject = requestJson.jsonObject + idMap
        )
        val merged = ContractUtils.mergeValues(
            patchedRequest, responseJson, pattern, scenario.resolver
        )
        return responseJson.copy(merged.resolveForeignKey(scenario, idKey))
    }

    /**
     * Leaves the map unchanged when it has no idKey entry; otherwise that entry is replaced by the
     * store's resolveValue result.
     */
    private fun Map<String, Value>.resolveForeignKey(
        scenario: Scenario, idKey: String
    ): Map<String, Value> {
        val idValue = this[idKey] ?: return this
        val resolved = service.resolveValue(idKey, idValue, scenario.resolver)
        return this + mapOf(idKey to resolved)
    }

    /**
     * x-foreign-keys maps body field names to targets; only listed fields are kept, each renamed
     * to transformKey of its target with the value unchanged, e.g. {"userId": "users"} keys the
     * userId value by transformKey("users"). With no extension the empty default gives an empty
     * map.
     */
    private fun translateForeignKeys(
        scenario: Scenario,
        body: JSONObjectValue
    ): Map<String, Value> {
        @Suppress("UNCHECKED_CAST")
        val foreignKeys = ContractUtils.getExtension(
            scenario, "x-foreign-keys", emptyMap<String, String>(), Map::class.java
        )!! as Map<String, String>
        return body.jsonObject
            .filterKeys { it in foreignKeys.keys }
            .mapKeys { service.transformKey(foreignKeys.getValue(it.key)) }
    }

    /**
     * Returns the body unchanged unless the success response has a body pattern, a resolver and a
     * JSON pattern, stubIncludeMandatoryAndRequestedKeysInResponse is on, and the request body is
     * a JSON object. In that case optional keys are removed and the request body is merged back
     * in.
     */
    private fun JSONObjectValue.eliminateOptionalKeys(
        request: HttpRequest,
        details: ResponseDetails
    ): JSONObjectValue {
        val successResponse = details.successResponse ?: return this
        val pattern = successResponse.responseBodyPattern ?: return this
        val resolver = successResponse.resolver ?: return this
        val responsePattern = ContractUtils.jsonResponsePattern(details) ?: return this

        val requestBody = request.body
        return if (ralraroConfig.stubIncludeMandatoryAndRequestedKeysInResponse && requestBody is JSONObjectValue) {
            pattern.eliminateOptionalKey(this, resolver)
                .let { ContractUtils.mergeValues(requestBody, it as JSONObjectValue, responsePattern, resolver, ralraroConfig.virtualServiceNonPatchableKeys) }
                .let { this.copy(jsonObject = it) }
        } else {
            this
        }
    }

    /**
     * Same Link-header rewrite as in PatchHandler, except that the ID key comes from
     * resourceIdKey.
     */
    private fun generateMonitoredResponse(
        details: ResponseDetails?,
        body: JSONObjectValue,
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario
    ): HttpResponse {
        val idKey = ContractUtils.resourceIdKey(scenario)
        if (details == null) throw ContractUtils.missingDetailsException()

        val key = ExampleStore.buildKey(idKey, body)
        val value = service.generateMonitorValue("/monitor", body, response, request, scenario.resolver, idKey)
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
