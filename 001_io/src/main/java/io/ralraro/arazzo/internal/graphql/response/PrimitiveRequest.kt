/*
 * Models a single scalar field as a leaf request of width one.
 */
package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

data class PrimitiveRequest(
    val key: String,
    override val pattern: ScalarType,
    override val isOptional: Boolean
) : Request {
    /**
     * Resolves only when the entry's pattern is itself scalar and passes the shared matches check.
     * The result's path is then the entry's output reference.
     */
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        val entryPattern = entry.pattern
        if (entryPattern !is ScalarType) return Resolution.Unresolved(this)
        if (!matches(entry, resolver)) return Resolution.Unresolved(this)
        return Resolution.Resolved.create(this, entry)
    }

    override fun toPattern(resolver: Resolver): Pattern {
        // An Opt scalar is returned unwrapped, and any other scalar is returned as it is.
        if (pattern is io.ralraro.enterprise.runtime.pattern.Opt) return (pattern as io.ralraro.enterprise.runtime.pattern.Opt).unwrap()
        return pattern
    }

    override fun resolveValue(path: String): ResolvedRequest {
        // A leaf value carries no pattern entries.
        return ResolvedRequest.create(path, pattern, isOptional, emptyList())
    }

    override val width = 1
    override val isScalar = true
}
