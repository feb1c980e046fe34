package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.arazzo.internal.conversion.ArazzoSupport
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern

internal data class ResolvedObjectPattern(
    override val pattern: JSONObjectPattern,
    val requests: Map<String, Request>,
    override val isOptional: Boolean
) : Request {
    override fun resolve(entry: PatternEntry, forcedResolver: Resolver): Resolution {
        // An object entry whose pattern is compatible resolves this whole request at once, without
        // asking each child.
        if (entry.pattern is JSONObjectPattern && matches(entry, forcedResolver)) {
            return Resolution.Resolved.create(this, entry)
        }

        val resolvedRequests = requests.mapValues { (_, request) -> request.resolve(entry, forcedResolver) }
        val nextRequests = resolvedRequests.mapValues { (_, resolution) -> resolution.unwrap() }
        if (resolvedRequests.values.all { it.isResolved() }) {
            return Resolution.Resolved(toResolvedRequest(nextRequests))
        }
        // At least one child made progress but not all resolved, so keep the updated children. If
        // none progressed, return this unchanged.
        if (resolvedRequests.values.any { !it.isUnresolved() }) {
            return Resolution.PartiallyResolved(copy(requests = nextRequests))
        }
        return Resolution.Unresolved(this)
    }

    override fun toPattern(resolver: Resolver): JSONObjectPattern {
        // Requests without a pattern are left out; optional keys get the "?" suffix
        val entries = requests.mapNotNull { (name, request) ->
            val nextPattern = request.toPattern(resolver) ?: return@mapNotNull null
            if (request.isOptional) {
                "$name?" to nextPattern
            } else {
                name to nextPattern
            }
        }.toMap()
        return JSONObjectPattern(entries)
    }

    private fun toResolvedRequest(map: Map<String, Request>): ResolvedRequest {
        // Throws IllegalArgumentException if any child is still unresolved.
        require(map.values.all { it is ResolvedRequest }) {
            "Expected all values to be resolved"
        }
        val entries = map.values.filterIsInstance<ResolvedRequest>().flatMap { it.entries }
        // Defaults use a fresh Resolver, not forcedResolver.
        val defaultValue = map.mapValues { (_, request) -> request.getExample(Resolver()) }
        return ResolvedRequest(pattern, isOptional, defaultValue, entries)
    }

    override fun resolveValue(path: String): ResolvedRequest {
        // Each child's path is this path joined with its key.
        val resolvedMap = requests.mapValues { (name, request) ->
            request.resolveValue(ArazzoSupport.appendPath(path, name))
        }
        return toResolvedRequest(resolvedMap)
    }

    // With no children this sums to 0; capped, so a child at Int.MAX_VALUE keeps the sum there instead of wrapping negative.
    override val width: Int get() = requests.values.sumOf { it.width.toLong() }.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    // With no children this is true.
    override val isScalar: Boolean get() = requests.values.all(Request::isScalar)
}
