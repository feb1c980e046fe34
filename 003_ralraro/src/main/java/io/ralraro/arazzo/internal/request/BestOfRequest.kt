/*
 * Scans entries and keeps the highest-scoring one that the wrapped request resolves. It reports
 * Unresolved throughout, so the caller keeps offering entries, and toResolved returns the kept
 * result. Other members delegate to the wrapped request.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

internal data class BestOfRequest(
    private val state: Request,
    private val bestSoFar: Pair<PatternEntry, ResolvedRequest>? = null,
    private val score: (PatternEntry) -> Int
) : Request {
    override val isOptional: Boolean
        get() = state.isOptional

    override fun getResolvedPattern(resolver: Resolver): Pattern? {
        // Once a best entry is held, no fallback pattern is produced.
        if (bestSoFar != null) return null
        return state.getResolvedPattern(resolver)
    }

    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        return when (val resolution = state.resolve(entry, resolver)) {
            is Resolution.Resolved -> {
                val bestScore = bestSoFar?.let { score(bestSoFar.first) } ?: Int.MIN_VALUE
                val entryScore = score(entry)

                // Ties replace the held entry: with a best of 3, an entry scoring 3 takes its
                // place, while one scoring 2 is dropped. A score of Int.MIN_VALUE is never kept.
                if (entryScore <= Int.MIN_VALUE || entryScore < bestScore) return Resolution.Unresolved(this)

                Resolution.Unresolved(copy(bestSoFar = entry to resolution.resolved))
            }

            is Resolution.PartiallyResolved -> Resolution.PartiallyResolved(copy(state = resolution.request))
            is Resolution.Unresolved -> Resolution.Unresolved(this)
        }
    }

    override fun toResolved(name: String): ResolvedRequest {
        bestSoFar?.let { return it.second }
        return state.toResolved(name)
    }

    override fun getDefaultValue(resolver: Resolver): Any? = state.getDefaultValue(resolver)

    override val kind: Int
        get() = state.kind

    override val isPrimitive: Boolean
        get() = state.isPrimitive

    override val pattern: Pattern
        get() = state.pattern

    override fun isCompatible(entry: PatternEntry, resolver: Resolver): Boolean = state.isCompatible(entry, resolver)
}
