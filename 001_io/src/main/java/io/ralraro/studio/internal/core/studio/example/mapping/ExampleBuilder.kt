/*
 * Turns a file-based example into one action per field of an OpenAPI example surface: set the
 * field to a JSON value, remove it, or leave it alone. checkSupported runs as a gate, listing
 * parts of the example that have no location on the surface and failing with UNSUPPORTED_SOURCE.
 * buildExamples resolves the request body, request parameters and response headers once, then maps
 * every surface key to a KeyAction from those results. Raw strings are parsed through the
 * scenario's patterns and resolver, and the results become Jackson trees through one shared
 * ObjectMapper.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.HttpRequest
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.getCaseInsensitive
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult

internal class ExampleBuilder {
    /**
     * A default ObjectMapper shared by every call; it builds object nodes, the null node and trees
     * from native values.
     */
    private val objectMapper = ObjectMapper()

    /**
     * A Failure from the request body step is returned unchanged before any key is resolved;
     * otherwise the projection has exactly one entry per key of locationsByKey.
     */
    fun buildExamples(surface: OpenApiExampleSourceSurface, scenario: Scenario, example: ExampleFromFile): EditResult<DesiredProjection> {
        val responseHeaders = responseHeaderValues(scenario, example)
        val requestParams = extractRequestParams(scenario, example.request)
        val requestBody = when (val requestBodyResult = requestBodySource(scenario, example)) {
            is EditResult.Failure -> return requestBodyResult
            is EditResult.Success -> requestBodyResult.value
        }
        val values = surface.locationsByKey.keys.associateWith { key ->
            resolveSource(example, key, requestBody, responseHeaders, requestParams)
        }
        return EditResult.Success(DesiredProjection(values))
    }

    /**
     * Names from example request headers and response headers are lowercased before lookup, while
     * query names are compared as written; Content-Type is never reported. For example, a surface
     * with query "page" and an example with "page" and "sort" yields "request query parameters
     * sort".
     */
    fun checkSupported(surface: OpenApiExampleSourceSurface, example: ExampleFromFile): EditResult<Unit> {
        val supportedQuery = surface.locationsByKey.keys.filterIsInstance<ExampleField.Parameter>().filter { it.location == ParameterLocation.QUERY }.map { it.name }.toSet()
        val supportedRequestHeaders = surface.locationsByKey.keys.filterIsInstance<ExampleField.Parameter>().filter { it.location == ParameterLocation.HEADER }.map { it.name }.toSet()
        val supportedResponseHeaders = surface.locationsByKey.keys.filterIsInstance<ExampleField.ResponseHeader>().map { it.name }.toSet()
        val unsupported = buildList {
            example.request.queryParams.asValueMap().keys.filter { it !in supportedQuery }.takeIf { it.isNotEmpty() }?.let { add("request query parameters ${it.joinToString()}") }
            example.request.headers.keys.filter { !it.equals("Content-Type", ignoreCase = true) && it.lowercase() !in supportedRequestHeaders }.takeIf { it.isNotEmpty() }?.let { add("request headers ${it.joinToString()}") }
            example.response.headers.keys.filter { !it.equals("Content-Type", ignoreCase = true) && it.lowercase() !in supportedResponseHeaders }.takeIf { it.isNotEmpty() }?.let { add("response headers ${it.joinToString()}") }
            // A request body, form fields and multipart data all need a RequestBody location on
            // the surface.
            if (example.hasNonEmptyBody("http-request") && surface.locationsFor(ExampleField.RequestBody).isEmpty()) add("a request body")
            if (example.request.formFields.isNotEmpty() && surface.locationsFor(ExampleField.RequestBody).isEmpty()) add("request form fields")
            if (example.request.multiPartFormData.isNotEmpty() && surface.locationsFor(ExampleField.RequestBody).isEmpty()) add("multipart request data")
            if (example.hasNonEmptyBody("http-response") && surface.locationsFor(ExampleField.ResponseBody).isEmpty()) add("a response body")
        }
        // Every unsupported part goes into one message, e.g. "The OpenAPI contract cannot
        // represent request headers X-Trace, a response body."
        return if (unsupported.isEmpty()) EditResult.Success(Unit) else EditResult.factory.failure(
            ErrorCode.UNSUPPORTED_SOURCE,
            "The OpenAPI contract cannot represent ${unsupported.joinToString()}.",
        )
    }

    /**
     * Precedence is multipart-formdata, then form-fields, then body; with no http-request object,
     * or none of those keys in it, the body is removed.
     */
    private fun requestBodySource(scenario: Scenario, example: ExampleFromFile): EditResult<KeyAction> {
        val requestBody = example.json.jsonObject["http-request"] as? JSONObjectValue ?: return EditResult.Success(KeyAction.Remove)
        return when {
            requestBody.jsonObject.containsKey("multipart-formdata") -> multipartSource(scenario, example.request)
            requestBody.jsonObject.containsKey("form-fields") -> EditResult.Success(KeyAction.Set(formFieldsToJson(scenario, example.request)))
            requestBody.jsonObject.containsKey("body") -> wrapBodySource(requestBody.jsonObject.getValue("body"), example.requestBody)
            else -> EditResult.Success(KeyAction.Remove)
        }
    }

    private fun wrapBodySource(exampleBody: Value, modelValue: Value?): EditResult<KeyAction> {
        return EditResult.Success(toBodySource(exampleBody, modelValue))
    }

    /**
     * The raw example body only picks the case: an empty body removes the field, an explicit null
     * sets a JSON null, and anything else uses the parsed model value, falling back to null when
     * that is absent.
     */
    private fun toBodySource(exampleBody: Value, modelValue: Value?): KeyAction {
        return when {
            exampleBody.isEmptyBody() -> KeyAction.Remove
            exampleBody === NullValue -> KeyAction.Set(toJsonNode(NullValue))
            else -> KeyAction.Set(toJsonNode(modelValue ?: NullValue))
        }
    }

    /**
     * Iterates the form field patterns rather than the request, so request fields without a
     * pattern are dropped and patterns without a request value are skipped.
     */
    private fun formFieldsToJson(scenario: Scenario, request: HttpRequest): JsonNode {
        val node = objectMapper.createObjectNode()
        scenario.httpRequestPattern.formFieldsPattern.forEach { (rawName, pattern) ->
            val name = rawName.withoutOptionality()
            val raw = request.formFields[name] ?: return@forEach
            node.set<JsonNode>(name, toJsonNode(parseValue(pattern, raw, scenario.resolver)))
        }
        return node
    }

    private fun multipartSource(scenario: Scenario, request: HttpRequest): EditResult<KeyAction> {
        val node = objectMapper.createObjectNode()
        val patterns = scenario.httpRequestPattern.multiPartFormDataPattern.associateBy { it.name.withoutOptionality() }
        request.multiPartFormData.forEach { value ->
            value.filename?.let {
                node.set<JsonNode>(value.name, objectMapper.createObjectNode().put("externalValue", it.removePrefix("@")))
                return@forEach
            }
            val content = patterns[value.name]?.content
            node.set<JsonNode>(value.name, toJsonNode(content?.let { parseValue(it, value.content.toStringLiteral(), scenario.resolver) } ?: value.content))
        }
        return EditResult.Success(KeyAction.Set(node))
    }

    private fun extractRequestParams(scenario: Scenario, request: HttpRequest): Map<ExampleField.Parameter, JsonNode> {
        // Any exception from path extraction yields no path parameters, and a missing path is
        // passed as an empty string; path values become string nodes without pattern parsing.
        val pathValues = scenario.httpRequestPattern.httpPathPattern?.let { runCatching {
            it.extractPathParams(request.path ?: "", scenario.resolver)
        }.getOrDefault(emptyMap()) }.orEmpty()
        val pathParams = pathValues.mapKeys { (name, _) -> ExampleField.Parameter.create(ParameterLocation.PATH, name) }.mapValues { (_, value) -> toJsonNode(StringValue(value)) }
        val queryValues = request.queryParams.asValueMap()
        val queryParams = resolveParamMap(scenario.resolver, { it.toQueryParam() }, scenario.httpRequestPattern.httpQueryParamPattern.queryPatterns, { queryValues.getQueryValue(it) })
        val requestHeaders = resolveParamMap(scenario.resolver, { it.toHeaderParam() }, scenario.httpRequestPattern.headersPattern.pattern, { request.getHeaderValue(it) })
        // Keys carry their location, so a path, query and header parameter sharing a name stay as
        // separate entries.
        return pathParams + queryParams + requestHeaders
    }

    private fun responseHeaderValues(scenario: Scenario, example: ExampleFromFile): Map<String, JsonNode> {
        // Keys are lowercased, so resolveSource finds a value only for ResponseHeader names that
        // are lowercase.
        return resolveParamMap(scenario.resolver, String::lowercase, scenario.httpResponsePattern.headersPattern.pattern, { example.getResponseHeaderValue(it) })
    }

    /**
     * Names go through withoutOptionality before both the lookup and the key; patterns whose value
     * is absent from the example produce no entry rather than a null.
     */
    private fun <T> resolveParamMap(resolver: Resolver, keyOf: (String) -> T, patterns: Map<String, io.ralraro.core.pattern.Pattern>, valueOf: (String) -> String?): Map<T, JsonNode> {
        return patterns.mapNotNull { (name, pattern) ->
            val normalizedName = name.withoutOptionality()
            val raw = valueOf(normalizedName) ?: return@mapNotNull null
            keyOf(normalizedName) to toJsonNode(parseValue(pattern, raw, resolver))
        }.toMap()
    }

    /**
     * If parse throws, for instance on non-numeric text for a numeric pattern, the raw text is
     * kept as a StringValue, so a malformed example value still reaches the output.
     */
    private fun parseValue(pattern: io.ralraro.core.pattern.Pattern, value: String, resolver: Resolver): Value = runCatching {
        pattern.parse(value, resolver)
    }.getOrElse { StringValue(value) }

    /**
     * Returns Remove when the object under key or its body entry is absent.
     */
    private fun responseBodySource(example: ExampleFromFile, modelValue: Value?, key: String): KeyAction {
        val value = example.json.jsonObject[key] as? JSONObjectValue ?: return KeyAction.Remove
        if (!value.jsonObject.containsKey("body")) return KeyAction.Remove
        return toBodySource(value.jsonObject.getValue("body"), modelValue)
    }

    private fun resolveSource(
        example: ExampleFromFile,
        fieldName: ExampleField,
        requestBody: KeyAction,
        responseHeaders: Map<String, JsonNode>,
        requestParams: Map<ExampleField.Parameter, JsonNode>,
    ): KeyAction {
        // Branches are tested top to bottom, and RequestBody is compared by equality, so it must
        // be reached before the type checks that follow.
        return when {
            // Cookie parameters are never taken from the example.
            fieldName is ExampleField.Parameter && fieldName.location == ParameterLocation.COOKIE -> KeyAction.Ignore
            // Cookie parameters must be matched before this point, because the general Parameter
            // branch below would otherwise capture them.
            fieldName == ExampleField.RequestBody -> requestBody
            fieldName is ExampleField.Parameter -> requestParams[fieldName].toSource()
            fieldName is ExampleField.ResponseHeader -> responseHeaders[fieldName.name].toSource()
            else -> responseBodySource(example, example.responseBody, "http-response")
        }
    }

    private fun JsonNode?.toSource(): KeyAction {
        return if (this == null) KeyAction.Remove else KeyAction.Set(this)
    }

    /**
     * NullValue maps to the Jackson null node directly; every other value goes through
     * toNativeValue and then valueToTree.
     */
    private fun toJsonNode(value: Value): JsonNode {
        return if (value === NullValue) objectMapper.nullNode() else objectMapper.valueToTree(value.toNativeValue())
    }

    /**
     * The check is by identity against the shared emptyString instance, so an equal but distinct
     * string value does not count as empty.
     */
    private fun Value.isEmptyBody(): Boolean = this === emptyString || this is NoBodyValue

    /**
     * Returns false when the object under key is missing or not a JSON object, and when its body
     * is absent or empty.
     */
    private fun ExampleFromFile.hasNonEmptyBody(key: String): Boolean {
        val value = json.jsonObject[key] as? JSONObjectValue ?: return false
        return value.jsonObject.containsKey("body") && !value.jsonObject.getValue("body").isEmptyBody()
    }

    private fun String.toQueryParam(): ExampleField.Parameter = ExampleField.Parameter.create(ParameterLocation.QUERY, this)
    private fun Map<String, Value>.getQueryValue(name: String): String? = this[name]?.toStringLiteral()
    private fun String.toHeaderParam(): ExampleField.Parameter = ExampleField.Parameter.create(ParameterLocation.HEADER, this)
    /**
     * Header names are matched case-insensitively here, unlike the query lookup above.
     */
    private fun HttpRequest.getHeaderValue(name: String): String? = getCaseInsensitive(headers, name)?.value
    private fun ExampleFromFile.getResponseHeaderValue(name: String): String? = getCaseInsensitive(response.headers, name)?.value
}
