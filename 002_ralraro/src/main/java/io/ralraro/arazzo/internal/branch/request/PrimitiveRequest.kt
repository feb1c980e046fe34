/*
 * Leaf request for one scalar pattern, always counting as one part. Resolution checks, in order,
 * that the entry is scalar, that it matches, then that the keys agree; the key test compares
 * normalized keys ignoring case.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.arazzo.internal.util.ListMapper
import io.ralraro.arazzo.internal.branch.DelegatingPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.withoutOptionality

data class PrimitiveRequest(val key: String, override val pattern: ScalarType, override val isOptional: Boolean): Request {
    override val partCount: Int get() = 1
    override val isLeaf: Boolean get() = true
    /**
     * Computed once at construction; optionality is stripped from this request's key only, not
     * from the entry's key.
     */
    private val normalizedKey = ListMapper.normalize(key.withoutOptionality())

    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        if (entry.pattern !is ScalarType) return Resolution.Unresolved(this)
        if (!matches2(entry, resolver)) return Resolution.Unresolved(this)
        // A matching scalar under another key is partial, returning this request unchanged.
        if (!sameKey(entry)) return Resolution.PartiallyResolved(this)
        return Resolution.Resolved.resolve(this, entry)
    }

    override fun asPattern(resolver: Resolver): Pattern {
        // A DelegatingPattern is unwrapped to its delegate.
        return if (pattern is DelegatingPattern) pattern.delegate else pattern
    }

    override fun nest(name: String): ResolvedRequest {
        return ResolvedRequest.create(name, pattern, isOptional, emptyList())
    }

    private fun sameKey(entry: PatternEntry): Boolean {
        return normalizedKey.equals(ListMapper.normalize(entry.key), ignoreCase = true)
    }
}
