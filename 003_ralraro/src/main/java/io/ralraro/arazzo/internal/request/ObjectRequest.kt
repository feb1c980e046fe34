package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.path.joinPaths
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern

internal data class ObjectRequest(
    override val pattern: JSONObjectPattern,
    val requests: Map<String, Request>,
    override val isOptional: Boolean
) : Request {
    override fun resolve(entry: PatternEntry, forcedResolver: Resolver): Resolution {
        // An object entry whose pattern is compatible resolves this whole request at once, without
        // asking each child.
        if (entry.pattern is JSONObjectPattern && isCompatible(entry, forcedResolver)) {
            return Resolution.Resolved.create(this, entry)
        }

        val resolvedRequests = requests.mapValues { (_, request) -> request.resolve(entry, forcedResolver) }
        val nextRequests = resolvedRequests.mapValues { (_, resolution) -> resolution.unwrap() }
        if (resolvedRequests.values.all { it.isResolved }) {
            return Resolution.Resolved(toResolvedRequest(nextRequests))
        }
        // At least one child made progress but not all resolved, so keep the updated children. If
        // none progressed, return this unchanged.
        if (resolvedRequests.values.any { !it.isUnresolved }) {
            return Resolution.PartiallyResolved(copy(requests = nextRequests))
        }
        return Resolution.Unresolved(this)
    }

    override fun getResolvedPattern(resolver: Resolver): JSONObjectPattern {
        // Requests without a pattern are left out; optional keys get the "?" suffix
        val entries = requests.mapNotNull { (name, request) ->
            val nextPattern = request.getResolvedPattern(resolver) ?: return@mapNotNull null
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
        val defaultValue = map.mapValues { (_, request) -> request.getDefaultValue(Resolver()) }
        return ResolvedRequest(pattern, isOptional, defaultValue, entries)
    }

    override fun toResolved(path: String): ResolvedRequest {
        // Each child's path is this path joined with its key.
        val resolvedMap = requests.mapValues { (name, request) ->
            request.toResolved(joinPaths(path, name))
        }
        return toResolvedRequest(resolvedMap)
    }

    override fun getKind(): Int {
        // With no children this sums to 0.
        return requests.values.sumOf(Request::getKind)
    }

    override fun isPrimitive(): Boolean {
        // With no children this is true.
        return requests.values.all(Request::isPrimitive)
    }
}
