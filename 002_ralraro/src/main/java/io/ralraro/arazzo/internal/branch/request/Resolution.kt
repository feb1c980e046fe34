/*
 * Records the outcome of resolving a request against an entry; unwrap returns the request each
 * outcome carries, whether resolved, left over or unchanged.
 */
package io.ralraro.arazzo.internal.branch.request

sealed interface Resolution {
    fun unwrap(): Request {
        return when (this) {
            is Resolved -> this.resolved
            is PartiallyResolved -> this.remaining
            is Unresolved -> this.self
        }
    }

    fun isResolved(): Boolean = this is Resolved
    fun isPartiallyResolved(): Boolean = this is PartiallyResolved
    fun isUnresolved(): Boolean = this is Unresolved

    data class Unresolved(val self: Request): Resolution
    data class PartiallyResolved(val remaining: Request): Resolution
    data class Resolved(val resolved: ResolvedRequest): Resolution {
        companion object {
            fun resolve(request: Request, entry: PatternEntry): Resolution {
                // The result takes the entry's key, not the request's, with the request's pattern
                // and optionality and only that entry.
                return Resolved(ResolvedRequest.create(entry.key, request.pattern, request.isOptional, listOf(entry)))
            }
        }
    }
}
