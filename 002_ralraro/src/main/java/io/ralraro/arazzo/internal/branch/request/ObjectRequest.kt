/*
 * Resolves an object-shaped request against a pattern entry by first testing the whole object,
 * then resolving each keyed child and combining their outcomes into Resolved, PartiallyResolved or
 * Unresolved. Children's resolutions are unwrapped, then either assembled by buildResult into one
 * ResolvedRequest or kept in a copy for later passes. asPattern and nest rebuild a pattern or
 * resolved result from the children under their keys.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.arazzo.internal.utils.nestedKey
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern

data class ObjectRequest(
    override val pattern: JSONObjectPattern,
    val requests: Map<String, Request>,
    override val isOptional: Boolean
): Request {
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        // The whole object is tried only when the entry's pattern is itself a JSONObjectPattern;
        // otherwise each child is resolved separately.
        if (entry.pattern is JSONObjectPattern && matches2(entry, resolver)) {
            return Resolution.Resolved.resolve(this, entry)
        }
        val resolutions = requests.mapValues { (_, it) -> it.resolve(entry, resolver) }
        val unwrapped = resolutions.mapValues { (_, it) -> it.unwrap() }
        val allResolved = resolutions.values.all(Resolution::isResolved)
        if (allResolved) return Resolution.Resolved(buildResult(unwrapped))
        // True when at least one child is not Unresolved; e.g. one Resolved plus one Unresolved
        // child gives PartiallyResolved holding the unwrapped children.
        val anyResolved = !resolutions.values.all(Resolution::isUnresolved)
        if (anyResolved) return Resolution.PartiallyResolved(copy(requests = unwrapped))
        return Resolution.Unresolved(this)
    }

    override fun asPattern(resolver: Resolver): JSONObjectPattern {
        // Children whose asPattern is null are dropped, and optional ones get a "?" suffix on
        // their key.
        val patterns = requests.mapNotNull { (key, it) ->
            val pattern = it.asPattern(resolver) ?: return@mapNotNull null
            if (it.isOptional) return@mapNotNull "$key?" to pattern
            return@mapNotNull key to pattern
        }
        return JSONObjectPattern(patterns.toMap())
    }

    override fun nest(key: String): ResolvedRequest {
        return buildResult(requests.mapValues { (name, it) ->
            it.nest(nestedKey(key, name))
        })
    }

    // Capped, so a child at Int.MAX_VALUE keeps the sum there instead of wrapping negative.
    override val partCount: Int
        get() = requests.values.sumOf { it.partCount.toLong() }.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /**
     * An empty requests map counts as a leaf, since all on no values is true.
     */
    override val isLeaf: Boolean
        get() = requests.values.all { it.isLeaf }

    /**
     * Throws IllegalArgumentException unless every value is a ResolvedRequest; resolve calls it
     * only after all children resolved. Examples use a fresh Resolver, not the caller's.
     */
    private fun buildResult(requests: Map<String, Request>): ResolvedRequest {
        require(requests.values.all { it is ResolvedRequest }) {
            "Expected all values to be resolved"
        }
        val keys = requests.values.filterIsInstance<ResolvedRequest>().flatMap { it.entries }
        val example = requests.mapValues { (_, value) ->
            value.exampleValue(Resolver())
        }
        return ResolvedRequest(pattern, isOptional, example, keys)
    }
}
