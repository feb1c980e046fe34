/*
 * Resolves list-shaped patterns by wrapping a request for the element. A matching ListPattern
 * entry resolves directly. Any other entry is passed to the element request: a full result is
 * rewrapped with this list pattern and optionality, and the element resolution is placed in a
 * one-item list. A partial result keeps this wrapper around the updated element request.
 * Compression, nesting, part count and leaf status all come from the element request.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.arazzo.internal.util.indexed
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern

data class ArrayRequest(
    override val pattern: ListPattern,
    val request: Request,
    override val isOptional: Boolean,
): Request {
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        if (entry.pattern !is ListPattern || !matches2(entry, resolver)) {
            return when (val resolution = request.resolve(entry, resolver)) {
                is Resolution.Resolved -> resolution.copy(
                    resolution.resolved.copy(
                        pattern = this.pattern,
                        optional = this.isOptional,
                        resolution = listOf(resolution.resolved.resolution)
                    )
                )
                is Resolution.PartiallyResolved -> resolution.copy(
                    this.copy(request = resolution.request)
                )
                else -> Resolution.Unresolved(this)
            }
        }
        
        return Resolution.Resolved.resolve(this, entry)
    }

    fun compress(resolver: Resolver): ListPattern {
        // Throws IllegalStateException when the element request yields no pattern.
        val pattern = request.asPattern(resolver) ?: error("Could not compress remaining")
        return ListPattern(pattern)
    }

    override fun asPattern(resolver: Resolver): Pattern {
        return compress(resolver)
    }

    override fun nest(name: String): ResolvedRequest {
        if (isLeaf) return ResolvedRequest(name, pattern, isOptional, emptyList())
        // Only one element is nested, under name.indexed("[0]"), and its entries are carried up
        // unchanged.
        val nested = request.nest(name.indexed("[0]"))
        return ResolvedRequest(pattern, isOptional, listOf(nested.resolution), nested.entries)
    }

    override val partCount: Int get() {
        return request.partCount
    }

    override val isLeaf: Boolean get() {
        return request.isLeaf
    }
}
