/*
 * Lets a request see every entry that resolves it and remember the best-scoring one, instead of
 * stopping at the first. Once a best entry is held, it reports width 0, is not scalar, has no
 * pattern, and returns the stored resolution whatever the path. Pattern, optionality, examples and
 * matching still come from the wrapped state.
 */
package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

// Keeps the resolved entry with the highest score seen so far.
internal data class BestOfRequest(
    val state: Request,
    private val bestSoFar: Pair<PatternEntry, ResolvedRequest>? = null,
    private val score: (PatternEntry) -> Int,
) : Request {
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        return when (val result = state.resolve(entry, resolver)) {
            is Resolved -> {
                // With nothing stored the bar is Int.MIN_VALUE, and the stored entry's score is
                // recomputed on each call.
                val currentBestScore = bestSoFar?.let { score(it.first) } ?: Int.MIN_VALUE
                val score = score(entry)
                // Ties go to the later entry, and a score of Int.MIN_VALUE is never kept: with a
                // stored score of 5, a new 5 replaces it and a new 4 gives Unresolved(this). The
                // result stays PartiallyResolved so later entries can still compete, and the
                // wrapped state is not advanced.
                if (score > Int.MIN_VALUE && score >= currentBestScore)
                    PartiallyResolved(copy(bestSoFar = entry to result.resolved))
                else Unresolved(this)
            }
            is PartiallyResolved -> PartiallyResolved(copy(state = result.unwrap()))
            is Unresolved -> Unresolved(this)
        }
    }

    override fun toPattern(resolver: Resolver): Pattern? {
        if (bestSoFar != null) return null
        return state.toPattern(resolver)
    }

    override fun resolveValue(path: String): ResolvedRequest {
        if (bestSoFar != null) return bestSoFar.second
        return state.resolveValue(path)
    }

    override val width: Int get() = if (bestSoFar != null) 0 else state.width

    override val isScalar: Boolean get() = if (bestSoFar != null) false else state.isScalar

    override val pattern: Pattern get() = state.pattern

    override val isOptional: Boolean get() = state.isOptional

    override fun getExample(resolver: Resolver): Any? = state.getExample(resolver)

    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean = state.matches(entry, resolver)
}
