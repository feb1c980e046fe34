/*
 * Leaf request for a single pattern: an entry resolves it only when it matches, and its resolved
 * value carries no nested resolutions.
 */
package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.enterprise.runtime.pattern.DeferredPattern2

internal class PatternRequest(
    override val pattern: Pattern,
    override val isOptional: Boolean,
) : Request {
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        return if (matches(entry, resolver)) Resolved.create(this, entry) else Unresolved(this)
    }

    override fun getExample(resolver: Resolver): Any? = super.getExample(resolver)

    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean = super.matches(entry, resolver)

    /**
     * A DeferredPattern2 is replaced by its delegate; any other pattern is returned as is.
     */
    override fun toPattern(resolver: Resolver): Pattern = (pattern as? DeferredPattern2)?.delegate() ?: pattern

    override fun resolveValue(path: String): ResolvedRequest {
        return ResolvedRequest.create(path, pattern, isOptional, emptyList())
    }

    /**
     * Int.MAX_VALUE keeps it from ever counting as finished in SequenceRequest, which treats only
     * width 0 that way.
     */
    override val width: Int get() = Int.MAX_VALUE

    override val isScalar: Boolean get() = true
}
