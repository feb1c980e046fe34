/*
 * Resolves a scalar-typed request against one pattern entry. A match needs three things in order:
 * the entry's pattern is a ScalarType, the inherited compatibility check passes, and the last key
 * segments are equal ignoring case. A match yields a ResolvedRequest keyed by the entry's key.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.correlation.CustomPattern
import io.ralraro.arazzo.internal.path.lastSegment
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.withoutOptionality

internal data class PrimitiveRequest(
    val key: String,
    override val pattern: ScalarType,
    override val isOptional: Boolean,
) : Request {
    /**
     * Computed once at construction by dropping optionality and keeping only the last path
     * segment, so parent path parts of this key never affect matching.
     */
    private val normalizedKey: String = (key.withoutOptionality().lastSegment())

    override fun kind(): Int = 1
    override fun isPrimitive(): Boolean = true

    /**
     * Any failing check returns Unresolved holding this request; only a full match builds the
     * resolved form.
     */
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        if (entry.pattern !is ScalarType) return Resolution.Unresolved(this)
        if (!isCompatible(entry, resolver)) return Resolution.Unresolved(this)
        if (!matchesKey(entry)) return Resolution.Unresolved(this)
        return Resolution.Resolved.create(this, entry)
    }

    override fun getResolvedPattern(resolver: Resolver): Pattern {
        // custom patterns are replaced by the pattern they wrap
        if (pattern is CustomPattern) return pattern.basePattern
        return pattern
    }

    /**
     * Built with no entries, so the result has no async dependencies.
     */
    override fun toResolved(key: String): ResolvedRequest =
        ResolvedRequest.create(key, pattern, isOptional, emptyList())

    private fun matchesKey(entry: PatternEntry): Boolean =
        normalizedKey.equals(entry.key.lastSegment(), ignoreCase = true)
}
