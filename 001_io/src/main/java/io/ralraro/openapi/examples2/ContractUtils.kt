package io.ralraro.openapi.examples2

// Program class missing from the parts: io.ralraro.openapi.examples2.ContractUtils (written from its callers).
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.mergeWith
import io.ralraro.stub.ResponseDetails
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Helpers of the stateful mock: path segments and resource paths of requests, the id key of a
 * resource (x-id-field of the response schema, else "id"), merges of request bodies into stored
 * resources, and the extensions of an operation read from its specification file.
 */
object ContractUtils {
    private const val DEFAULT_ID_FIELD = "id"
    private val specMapper = ObjectMapper(YAMLFactory())
    private val specTrees = ConcurrentHashMap<String, JsonNode>()

    fun pathSegments(path: String?): List<String> =
        path.orEmpty().substringBefore("?").split("/").filter { it.isNotBlank() }

    fun String?.segments(): List<String> = pathSegments(this)

    /** The collection a request works on: "/orders" for "/orders" and for "/shop/orders/5". */
    fun resourcePath(request: HttpRequest): String {
        val segments = pathSegments(request.path)
        return "/" + (segments.dropLast(1).lastOrNull() ?: segments.lastOrNull().orEmpty())
    }

    @JvmName("resourcePathOf")
    fun HttpRequest.resourcePath(): String = resourcePath(this)

    /** Path parameter values of the request, by parameter name, typed as the scenario declares them. */
    fun HttpRequest.pathVariables(scenario: Scenario): Map<String, Value> {
        val pathPattern = scenario.httpRequestPattern.httpPathPattern ?: return emptyMap()
        if (pathSegments(path).size != pathPattern.pathSegmentPatterns.size) return emptyMap()
        return pathPattern.toMapIndexed(path ?: "/", scenario.resolver).filterKeys { !it.startsWith("[") }
    }

    fun idValues(request: HttpRequest, scenario: Scenario): Map<String, Value> = request.pathVariables(scenario)

    /** The name of the last path parameter, which identifies the resource; "id" when the path has none. */
    fun idParameterName(requestPattern: HttpRequestPattern): String =
        requestPattern.httpPathPattern?.pathParameters()?.lastOrNull()?.key ?: DEFAULT_ID_FIELD

    fun HttpRequestPattern.pathKeyName(): String = idParameterName(this)

    fun idFieldOf(scenario: Scenario): String =
        responseSchemaNode(scenario)?.get("x-id-field")?.takeIf { it.isTextual }?.asText() ?: DEFAULT_ID_FIELD

    fun resourceIdKey(scenario: Scenario): String = idFieldOf(scenario)

    fun Scenario.postKeyName(): String = resourceIdKey(this)

    fun Scenario.collectionKeyName(): String = resourceIdKey(this)

    /** The resolved JSON object pattern of the successful response, or null when it is not an object. */
    fun jsonResponsePattern(details: ResponseDetails): JSONObjectPattern? {
        val data = details.successResponse ?: return null
        val pattern = data.responseBodyPattern ?: return null
        return resolvedHop(pattern, data.resolver) as? JSONObjectPattern
    }

    fun ResponseDetails.responseBodyPattern(): JSONObjectPattern? = jsonResponsePattern(this)

    /** The response with [body]; with attribute selection, objects keep only the selected [mandatoryFields]. */
    fun HttpResponse.withBody(body: Value, mandatoryFields: Set<String>): HttpResponse =
        copy(body = select(body, mandatoryFields))

    fun responseWithBody(response: HttpResponse, body: Value, mandatoryKeys: Set<String>): HttpResponse =
        response.withBody(body, mandatoryKeys)

    private fun select(body: Value, fields: Set<String>): Value {
        if (fields.isEmpty()) return body
        return when (body) {
            is JSONObjectValue -> JSONObjectValue(body.jsonObject.filterKeys { it in fields })
            is JSONArrayValue -> JSONArrayValue(body.list.map { select(it, fields) })
            else -> body
        }
    }

    /** Fields of [source] laid over [target]; keys in [nonPatchableKeys] that [target] has keep its value. */
    fun mergeJsonObjects(
        source: JSONObjectValue,
        target: JSONObjectValue,
        nonPatchableKeys: Set<String> = emptySet(),
    ): Map<String, Value> =
        target.jsonObject + source.jsonObject.filterKeys { it !in nonPatchableKeys || it !in target.jsonObject }

    /**
     * Fields of [source] laid over [target], taking only the keys [pattern] declares with values it
     * accepts; keys in [nonPatchableKeys] that [target] has keep its value.
     */
    fun mergeValues(
        source: JSONObjectValue,
        target: JSONObjectValue,
        pattern: JSONObjectPattern,
        resolver: Resolver,
        nonPatchableKeys: Set<String> = emptySet(),
    ): Map<String, Value> {
        val accepted = source.jsonObject.filter { (key, value) ->
            if (key in nonPatchableKeys && key in target.jsonObject) return@filter false
            val keyPattern = pattern.patternForKey(key) ?: return@filter false
            keyPattern.matches(value, resolver).isSuccess()
        }
        return target.jsonObject + accepted
    }

    /** A complete object: [generated] with this stored resource laid over it, kept to the keys of [pattern]. */
    fun JSONObjectValue.deepMergeWith(generated: JSONObjectValue, pattern: Pattern, resolver: Resolver): Map<String, Value> {
        val merged = (generated.mergeWith(this) as JSONObjectValue).jsonObject
        val objectPattern = resolvedHop(pattern, resolver) as? JSONObjectPattern ?: return merged
        return merged.filterKeys { objectPattern.patternForKey(it) != null }
    }

    fun addIdToResponse(response: HttpResponse, idValue: Value, idKey: String, resolver: Resolver): HttpResponse {
        val body = response.body as? JSONObjectValue ?: return response
        return response.copy(body = JSONObjectValue(body.jsonObject + (idKey to idValue)))
    }

    fun errorResponse(responsePattern: Pattern, scenario: Scenario, errorMessage: String, statusCode: Int): HttpResponse =
        HttpResponse(
            statusCode,
            mapOf("Content-Type" to "application/json"),
            JSONObjectValue(mapOf("error" to StringValue(errorMessage), "path" to StringValue(scenario.path))),
        )

    /** Only successful responses seed the store. */
    fun HttpResponse.shouldSkipSeeding(method: String?): Boolean = status !in 200..299

    fun missingDetailsException(): ContractException =
        ContractException("An accepted (202) response was asked for, but the operation describes no response to build it from")

    /** The base URL the request was sent to (from its Host header, else empty) and its path. */
    fun splitRequest(request: HttpRequest): Pair<String, String> {
        val host = request.headers.entries.firstOrNull { it.key.equals("Host", ignoreCase = true) }?.value
        return (host?.let { "http://$it" } ?: "") to (request.path ?: "/")
    }

    /** A link to the monitor resource that tracks an accepted request. */
    fun monitorHeader(baseUrl: String, key: String, value: String): String =
        "<$baseUrl${MonitorConstants.monitorPath}/$value>;rel=related;title=$key"

    /** The value of an extension of the scenario's operation, converted to [type]; [default] when absent. */
    fun <T> getExtension(scenario: Scenario, name: String, default: T, type: Class<*>): T? {
        val node = operationNode(scenario)?.get(name) ?: return default
        @Suppress("UNCHECKED_CAST")
        return runCatching { specMapper.convertValue(node, type) as T }.getOrDefault(default)
    }

    private fun operationNode(scenario: Scenario): JsonNode? {
        val specPath = scenario.sourceSpecPath ?: return null
        val pointer = scenario.operationSourcePointer?.removePrefix("#") ?: return null
        val tree = specTree(specPath) ?: return null
        return tree.at(pointer).takeUnless { it.isMissingNode }
    }

    /** The JSON schema of the scenario's response body (array items for an array), $refs followed. */
    private fun responseSchemaNode(scenario: Scenario): JsonNode? {
        val specPath = scenario.sourceSpecPath ?: return null
        val tree = specTree(specPath) ?: return null
        val responses = operationNode(scenario)?.get("responses") ?: return null
        val response = resolveRef(tree, responses.get(scenario.status.toString()) ?: responses.get("default") ?: return null)
        val content = response.get("content") ?: return null
        val media = content.fields().asSequence().firstOrNull { it.key.contains("json") }?.value ?: return null
        val schema = resolveRef(tree, media.get("schema") ?: return null)
        return if (schema.get("type")?.asText() == "array") schema.get("items")?.let { resolveRef(tree, it) } else schema
    }

    private fun resolveRef(tree: JsonNode, node: JsonNode): JsonNode {
        var current = node
        repeat(10) {
            val ref = current.get("\$ref")?.asText() ?: return current
            if (!ref.startsWith("#")) return current
            current = tree.at(ref.removePrefix("#")).takeUnless { it.isMissingNode } ?: return current
        }
        return current
    }

    private fun specTree(path: String): JsonNode? =
        specTrees[path] ?: runCatching { specMapper.readTree(File(path)) }.getOrNull()?.also { specTrees[path] = it }
}
