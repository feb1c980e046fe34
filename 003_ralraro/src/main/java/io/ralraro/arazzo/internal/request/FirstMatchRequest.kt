/*
 * Tries two requests in order during resolve and turns to the second only when the first does not
 * fully resolve. Every other member reports the first request alone.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

internal class FirstMatchRequest(
    private val first: Request,
    private val second: Request
) : Request {
    override val pattern: Pattern
        get() = first.pattern

    override val isOptional: Boolean
        get() = first.isOptional

    override fun getResolvedPattern(resolver: Resolver): Pattern? {
        return first.getResolvedPattern(resolver)
    }

    override fun getDefaultValue(resolver: Resolver): Any? = first.getDefaultValue(resolver)

    override fun toResolved(name: String): ResolvedRequest {
        return first.toResolved(name)
    }

    override val kind: Int
        get() = first.kind

    override val isPrimitive: Boolean
        get() = first.isPrimitive

    override fun isCompatible(entry: PatternEntry, resolver: Resolver): Boolean = first.isCompatible(entry, resolver)

    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        val firstResolution = first.resolve(entry, resolver)
        // A partial or unresolved result from first is discarded, and second's result for the same
        // entry is returned, whatever it is.
        if (firstResolution is Resolution.Resolved) return firstResolution
        return second.resolve(entry, resolver)
    }
}
