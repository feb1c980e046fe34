/*
 * Resolves a choice among alternative requests: the whole choice is tested first, then each
 * alternative in list order, stopping at the first fully resolved one and relabelling it with this
 * request's AnyPattern and optional flag. Otherwise partial progress is kept in a copy with
 * unwrapped alternatives. partCount ranks alternatives: asPattern, nest and isLeaf favour the one
 * with the fewest parts.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.exceptionCauseMessage

data class OneOfRequest(
    override val pattern: AnyPattern,
    val requests: List<Request>,
    override val isOptional: Boolean,
) : Request {
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        if (matches2(entry, resolver)) return Resolution.Resolved.resolve(this, entry)
        val resolutions = mutableListOf<Resolution>()
        for (request in requests) {
            val resolution = request.resolve(entry, resolver)
            // Later alternatives are never resolved once one succeeds.
            if (resolution is Resolution.Resolved) {
                return resolution.copy(resolved = resolution.resolved.copy(pattern = pattern, optional = isOptional))
            }
            resolutions.add(resolution)
        }
        val unwrapped = resolutions.map(Resolution::unwrap)
        // Resolved cannot appear here, since it returned above.
        val anyPartialResolve = resolutions.any(Resolution::isPartiallyResolved)
        if (anyPartialResolve) return Resolution.PartiallyResolved(copy(requests = unwrapped))
        return Resolution.Unresolved(this)
    }

    override fun asPattern(resolver: Resolver): Pattern? {
        // minBy throws on an empty list; on ties the earliest alternative wins.
        return requests.minBy { it.partCount }.asPattern(resolver)
    }

    override fun nest(key: String): ResolvedRequest {
        // Simplest alternatives are tried first
        val results = requests.sortedBy { it.partCount }.map { request -> runCatching { request.nest(key) } }
        results.firstOrNull { it.isSuccess }?.getOrThrow()?.let { return it }
        // Each failure's cause message goes on its own line.
        val messages = results.mapNotNull(Result<ResolvedRequest>::exceptionOrNull).joinToString("\n", transform = ::exceptionCauseMessage)
        error("Could not force resolve any of the requests:\n${messages}")
    }

    override val partCount: Int get() {
        // Uses the largest alternative, unlike asPattern and isLeaf, which use the smallest;
        // throws on an empty list.
        return requests.maxOf { it.partCount }
    }

    override val isLeaf: Boolean get() {
        return requests.minBy { it.partCount }.isLeaf
    }
}
