package io.ralraro.openapi.examples2

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory resources of the stateful mock, kept per resource path (e.g. "/orders").
 * A stored resource is found again by the values of its keys (id field, path variables, query params).
 */
class ExampleStore {
    private val resources: MutableMap<String, MutableList<CachedResponse>> = ConcurrentHashMap()

    companion object {
        fun buildKey(idKey: String, body: JSONObjectValue): String =
            "$idKey=${body.findFirstChildByPath(idKey)?.toStringLiteral().orEmpty()}"
    }

    /** Stores [body] at [path], replacing the resource that has the same key values. */
    fun save(path: String, body: JSONObjectValue, keys: Map<String, Value>) {
        val idKey = keys.keys.firstOrNull().orEmpty()
        val list = resources.computeIfAbsent(path) { mutableListOf() }
        synchronized(list) {
            list.removeAll { keys.isNotEmpty() && matches(it.responseBody, keys) }
            list.add(CachedResponse(path, body, idKey))
        }
    }

    fun create(path: String, resource: JSONObjectValue, ids: Map<String, Value>, foreignKeys: Map<String, Value>) {
        save(path, JSONObjectValue(resource.jsonObject + foreignKeys.filterKeys { it !in resource.jsonObject }), ids)
    }

    fun insert(path: String, body: JSONObjectValue, ids: Map<String, Value>) = save(path, body, ids)

    fun update(path: String, body: JSONObjectValue, ids: Map<String, Value>) = save(path, body, ids)

    /** Removes the resources at [path] whose fields agree with every key of [keys]. */
    fun delete(path: String, keys: Map<String, Value>) {
        val list = resources[path] ?: return
        synchronized(list) { list.removeAll { keys.isNotEmpty() && matches(it.responseBody, keys) } }
    }

    internal fun findResponse(path: String, idValues: Map<String, Value>): CachedResponse? = find(path, idValues)

    /** The last stored resource at [baseRequest] whose fields agree with every key of [keyDataMap]. */
    internal fun find(baseRequest: String, keyDataMap: Map<String, Value>): CachedResponse? {
        val list = resources[baseRequest] ?: return null
        return synchronized(list) { list.lastOrNull { matches(it.responseBody, keyDataMap) } }
    }

    fun findAll(path: String, mandatoryFields: Set<String>, variables: Map<String, Value>): JSONArrayValue {
        val list = resources[path] ?: return JSONArrayValue()
        val bodies = synchronized(list) { list.filter { matches(it.responseBody, variables) }.map { it.responseBody } }
        return JSONArrayValue(bodies)
    }

    fun exists(path: String, variables: Map<String, Value>): Boolean = find(path, variables) != null

    /** Makes [path] known to the store, with no resources yet. */
    fun touch(path: String) {
        resources.computeIfAbsent(path) { mutableListOf() }
    }

    /** An id not yet used for [idKey]: the given one when free, else the next number or a new uuid. */
    fun resolveValue(idKey: String, idValue: Value, resolver: Resolver): Value {
        val used = resources.values.flatMap { list -> synchronized(list) { list.mapNotNull { it.responseBody.findFirstChildByPath(idKey) } } }
        if (used.none { it.toStringLiteral() == idValue.toStringLiteral() }) return idValue
        return when (idValue) {
            is NumberValue -> NumberValue((used.mapNotNull { it.toStringLiteral().toLongOrNull() }.maxOrNull() ?: 0L) + 1)
            else -> StringValue(UUID.randomUUID().toString())
        }
    }

    fun transformKey(key: String): String = key.trim()

    /**
     * Stores a monitor resource at [path] holding the request and the final response, in the shape a
     * monitor link serves ({id, request: {method, header, body}, response: {statusCode, header, body}}),
     * and returns its id.
     */
    fun generateMonitorValue(
        path: String,
        body: JSONObjectValue,
        response: HttpResponse,
        request: HttpRequest,
        resolver: Resolver,
        idKey: String,
    ): Value {
        val list = resources.computeIfAbsent(path) { mutableListOf() }
        return synchronized(list) {
            val id = NumberValue(list.size + 1)
            val monitor = JSONObjectValue(
                mapOf(
                    "id" to id,
                    "request" to JSONObjectValue(
                        mapOf(
                            "method" to StringValue(request.method ?: ""),
                            "header" to headersOf(request.headers),
                            "body" to request.body,
                        )
                    ),
                    "response" to JSONObjectValue(
                        mapOf(
                            "statusCode" to NumberValue(response.status),
                            "header" to headersOf(response.headers),
                            "body" to body,
                        )
                    ),
                )
            )
            save(path, monitor, mapOf("id" to id))
            id
        }
    }

    private fun headersOf(headers: Map<String, String>): JSONArrayValue =
        JSONArrayValue(headers.map { (name, value) -> JSONObjectValue(mapOf("name" to StringValue(name), "value" to StringValue(value))) })

    private fun matches(body: JSONObjectValue, keys: Map<String, Value>): Boolean =
        keys.all { (key, value) ->
            val field = body.findFirstChildByPath(key) ?: return@all false
            field.toStringLiteral() == value.toStringLiteral()
        }
}
