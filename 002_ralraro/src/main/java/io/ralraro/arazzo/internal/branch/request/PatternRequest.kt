/*
 * Wraps a single pattern as a leaf request. An entry that passes matches2 resolves fully and
 * anything else stays unresolved. The request nests with no child resolutions.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.arazzo.internal.branch.DelegatingPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

class PatternRequest(
    override val pattern: Pattern,
    override val isOptional: Boolean,
) : Request {
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        return if (matches2(entry, resolver)) {
            Resolution.Resolved.resolve(this, entry)
        } else {
            Resolution.Unresolved(self = this)
        }
    }

    /**
     * A DelegatingPattern is unwrapped so that the pattern given back is its delegate.
     */
    override fun asPattern(resolver: Resolver): Pattern {
        return when (val pattern = this.pattern) {
            is DelegatingPattern -> pattern.delegate
            else -> pattern
        }
    }

    override fun nest(name: String): ResolvedRequest {
        return ResolvedRequest.create(name, pattern, isOptional, emptyList())
    }

    override val partCount: Int
        get() = Int.MAX_VALUE

    override val isLeaf: Boolean
        get() = true
}
