/*
 * Wraps one stub request with a readable source label, an optionally matched scenario and a
 * transient flag, and derives comparable views of that request. The views are flattened body keys,
 * header and query maps, and path values keyed either by the scenario's path pattern or by segment
 * index. `matches` checks one other example across all of these views. `competingInfos` instead
 * runs the shared per-partition helpers over this example plus the others.
 */
package io.ralraro.openapi.competing

import io.ralraro.core.HttpRequest
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Represents a single stub example - either an inline named stub from a spec file,
 * or an example loaded from a file.
 */
data class StubExample(
    val source: String,
    val request: HttpRequest,
    val scenario: Scenario? = null,
    val isTransient: Boolean = false
) {
    fun describe(verbose: Boolean = false): String {
        // The header lookup uses the exact key "Content-Type", and the suffix is empty when that
        // header is absent; verbose output looks like "POST /pets (Content-Type:
        // application/json)".
        val contentTypeSuffix = request.headers["Content-Type"]?.let { " (Content-Type: $it)" } ?: ""
        return if (verbose) "${request.method} ${request.path}$contentTypeSuffix" else "${request.method}$contentTypeSuffix"
    }

    /**
     * Each key is prefixed by its partition, so a body of {"a":{"b":1}} yields "REQUEST.BODY.a.b".
     */
    fun allKeys(): Set<String> =
        flattenBodyKeys(request.body).map { "$bodyPrefix.$it" }.toSet() +
                request.queryParams.keys.map { "$queryPrefix.$it" } +
                request.headers.keys.map { "$headerPrefix.$it" }

    /**
     * When the matched scenario has a path pattern, it maps the normalized path; otherwise the raw
     * segments are keyed by index as plain strings.
     */
    private val pathValues: Map<String, Value>
        get() = scenario?.httpRequestPattern?.httpPathPattern?.toMapIndexed(normalizedPath, scenario.resolver) ?: indexedPathSegments.mapValues { StringValue(it.value) }

    /**
     * A null or blank path is treated as "/".
     */
    val normalizedPath: String
        get() = request.path?.ifBlank { "/" } ?: "/"

    /**
     * Splitting "/" gives ["", ""], which has two entries, so it is counted as one segment;
     * "/pets/1" splits into three.
     */
    val pathSegmentCount: Int
        get() = if (normalizedPath == "/") 1 else pathSegments.size

    private val pathSegments: List<String>
        get() = normalizedPath.split("/")

    /**
     * For example, "/pets/1" becomes {"[0]": "", "[1]": "pets", "[2]": "1"}.
     */
    private val indexedPathSegments: Map<String, String>
        get() = pathSegments.withIndex().associate { "[${it.index}]" to it.value }

    /**
     * All four partitions must match; paths are compared by segment count and values rather than
     * by raw string.
     */
    fun matches(other: StubExample): Boolean =
        request.headers.matchesContent(other.request.headers) &&
            request.queryParams.asMap().matchesContent(other.request.queryParams.asMap()) &&
            this.matchesPathShape(other) &&
            request.body.matchesBodyContent(other.request.body)

    private fun StubExample.matchesPathShape(other: StubExample): Boolean {
        if (this.pathSegmentCount != other.pathSegmentCount) return false
        return this.pathValues.matchesValueContent(other.pathValues)
    }

    private fun flattenBodyKeys(value: Value): Set<String> = when (value) {
        is JSONObjectValue -> value.jsonObject.flatMap { (key, nested) ->
            val currentKey = if (nested is JSONArrayValue) "$key[]" else key
            // Array fields get a "[]" suffix, and fields with no nested keys keep their own name;
            // {"tags":["x"]} yields "tags[]".
            flattenBodyKeys(nested).map { "$currentKey.$it" }.takeIf { it.isNotEmpty() } ?: setOf(currentKey)
        }.toSet()
        is JSONArrayValue -> value.list.flatMap(::flattenBodyKeys).toSet()
        else -> emptySet()
    }

    /**
     * Compute which partitions (headers, query params, path segments, body keys) are competing
     * between `this` StubExample and the supplied [others].
     */
    fun competingInfos(others: List<StubExample>): List<CompetingInfo> {
        val allExamples = listOf(this) + others

        val headerInfos = competingInfosFor(allExamples.map { it.request.headers }, headerPrefix)
        val queryInfos = competingInfosFor(allExamples.map { it.request.queryParams.asMap() }, queryPrefix)
        // Path values are rendered as unformatted strings so they go through the same map-based
        // comparison as headers and queries.
        val pathMaps = allExamples.map { stub -> stub.pathValues.mapValues { it.value.toUnformattedString() } }
        val pathInfos = competingInfosFor(pathMaps, pathPrefix)
        val bodyInfos = competingInfosForBodies(allExamples.map { it.request.body }, bodyPrefix)

        val combined = headerInfos + queryInfos + pathInfos + bodyInfos
        // Every info is stamped with the sources of all compared examples, this one first.
        return combined.map { it.copy(sources = allExamples.map { ex -> ex.source }) }
    }
}
