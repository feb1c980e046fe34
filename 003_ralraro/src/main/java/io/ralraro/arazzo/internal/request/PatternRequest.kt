/*
 * Matches a single pattern directly: a compatible entry resolves at once, anything else stays
 * unresolved, and the resolved form carries no nested entries.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.correlation.CustomPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

internal class PatternRequest(
    override val pattern: Pattern,
    override val isOptional: Boolean
) : Request {
    override fun kind(): Int = Int.MAX_VALUE
    override fun isPrimitive(): Boolean = true
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        if (!isCompatible(entry, resolver)) return Resolution.Unresolved(this)
        return Resolution.Resolved.create(this, entry)
    }

    override fun getResolvedPattern(resolver: Resolver): Pattern {
        // A CustomPattern is unwrapped, so callers get its inner pattern rather than the wrapper.
        if (pattern is CustomPattern) return pattern.pattern
        return pattern
    }

    override fun toResolved(name: String): ResolvedRequest {
        return ResolvedRequest.create(name, pattern, isOptional, emptyList())
    }
}
