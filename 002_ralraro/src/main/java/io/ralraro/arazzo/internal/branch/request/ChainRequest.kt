/*
 * Combines two requests: resolution tries the first request, then the second.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

// Falls back to the second request only when the first does not fully resolve
class ChainRequest(
    private val first: Request,
    private val second: Request,
): Request {
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        val foundInFirst = first.resolve(entry, resolver)
        // A partial result from the first is dropped, and the second is asked with the same entry.
        if (foundInFirst is Resolution.Resolved) return foundInFirst
        return second.resolve(entry, resolver)
    }

    /**
     * Every member apart from resolve answers from the first request alone, so the second affects
     * only resolution.
     */
    override val pattern: Pattern
        get() = first.pattern

    override val isOptional: Boolean
        get() = first.isOptional

    override fun asPattern(resolver: Resolver): Pattern? {
        return first.asPattern(resolver)
    }

    override fun exampleValue(resolver: Resolver): Any? {
        return first.exampleValue(resolver)
    }

    override fun nest(name: String): ResolvedRequest {
        return first.nest(name)
    }

    override val partCount: Int
        get() = first.partCount

    override val isLeaf: Boolean
        get() = first.isLeaf

    override fun matches2(entry: PatternEntry, resolver: Resolver): Boolean {
        return first.matches2(entry, resolver)
    }
}
