/*
 * Wraps an element request so that a list pattern can be resolved either whole or through its
 * element. kind and isPrimitive come from the element, while the list pattern and optionality
 * belong to this wrapper.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.path.joinPaths
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern

internal data class ArrayRequest(
    override val pattern: ListPattern,
    val request: Request,
    override val isOptional: Boolean
) : Request {
    override val kind: Int
        get() = request.kind
    override val isPrimitive: Boolean
        get() = request.isPrimitive
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        // A compatible list entry resolves the whole array at once, without asking the element
        // request.
        if (entry.pattern is ListPattern && isCompatible(entry, resolver)) {
            return Resolution.Resolved.create(this, entry)
        }

        // When the element resolves, the result is rewrapped with the list pattern and this
        // optionality, and its resolution is held in a one-element list. A partial result keeps
        // the array wrapper around the remaining element request.
        return when (val resolution = request.resolve(entry, resolver)) {
            is Resolution.Resolved -> resolution.copy(
                resolved = resolution.resolved.copy(
                    pattern = pattern,
                    isOptional = isOptional,
                    resolution = listOf(resolution.resolved.resolution)
                )
            )

            is Resolution.PartiallyResolved -> resolution.copy(remaining = this.copy(request = resolution.remaining))
            else -> Resolution.Unresolved(this)
        }
    }

    fun compressList(resolver: Resolver): ListPattern {
        // Fails if the element has no resolved pattern.
        val resolved = request.getResolvedPattern(resolver) ?: error("Could not compress remaining")
        return ListPattern(resolved)
    }

    override fun toResolved(name: String): ResolvedRequest {
        if (isPrimitive) return ResolvedRequest.create(name, pattern, isOptional, emptyList())
        val resolved = request.toResolved(joinPaths(name, "[0]"))
        return ResolvedRequest(pattern, isOptional, listOf(resolved.resolution), resolved.entries)
    }

    override fun getResolvedPattern(resolver: Resolver): Pattern? {
        return compressList(resolver)
    }
}
