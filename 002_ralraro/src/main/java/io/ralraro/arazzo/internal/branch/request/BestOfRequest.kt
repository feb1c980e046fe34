/*
 * Wraps a request and records the highest-scoring entry that fully resolves it. A full resolution
 * is never passed outward; the wrapper reports Unresolved, with the best entry and its
 * ResolvedRequest stored in the copy, so the caller keeps offering entries. A partial resolution
 * replaces the wrapped state. nest later returns the stored best, falling back to the state.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

data class BestOfRequest(
    private val state: Request,
    private val bestSoFar: Pair<PatternEntry, ResolvedRequest>? = null,
    private val score: (PatternEntry) -> Int,
): Request {
    // A resolved entry is kept only if it scores at least as high as the best one so far
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution = when (val resolution = state.resolve(entry, resolver)) {
        is Resolution.Resolved -> {
            // With no best yet, the threshold is Int.MIN_VALUE, so the first entry scoring above
            // it is kept.
            val currentBestScore = bestSoFar?.first?.let(score) ?: Int.MIN_VALUE
            val newScore = score(entry)
            // Ties replace the earlier entry: scores 3 then 3 keep the second. An entry scoring
            // Int.MIN_VALUE is never kept.
            if (newScore > Int.MIN_VALUE && newScore >= currentBestScore) {
                Resolution.Unresolved(
                    request = this.copy(bestSoFar = entry to resolution.resolved)
                )
            } else {
                Resolution.Unresolved(request = this)
            }
        }
        is Resolution.PartiallyResolved -> {
            Resolution.PartiallyResolved(
                request = this.copy(state = resolution.unwrap())
            )
        }
        is Resolution.Unresolved -> Resolution.Unresolved(this)
    }

    override fun nest(name: String): ResolvedRequest {
        return bestSoFar?.second ?: state.nest(name)
    }

    override fun asPattern(resolver: Resolver): Pattern? {
        // Once a best exists, no pattern is offered for the remainder.
        if (bestSoFar != null) return null
        return state.asPattern(resolver)
    }

    override fun exampleValue(resolver: Resolver): Any? {
        return state.exampleValue(resolver)
    }

    override val partCount: Int get() {
        return state.partCount
    }

    override val isLeaf: Boolean get() {
        return state.isLeaf
    }

    override fun matches2(entry: PatternEntry, resolver: Resolver): Boolean {
        return state.matches2(entry, resolver)
    }

    override val pattern: Pattern
        get() = state.pattern

    override val isOptional: Boolean
        get() = state.isOptional
}
