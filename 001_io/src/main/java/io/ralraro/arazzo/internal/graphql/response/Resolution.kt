/*
 * Represents the three outcomes of resolving a request against an entry: a resolved value, a
 * partial result with a request still left, or the original request unresolved.
 */
package io.ralraro.arazzo.internal.graphql.response

typealias Resolved = Resolution.Resolved
typealias PartiallyResolved = Resolution.PartiallyResolved
typealias Unresolved = Resolution.Unresolved

sealed interface Resolution {
    data class Unresolved(val self: Request): Resolution
    data class PartiallyResolved(val remaining: Request): Resolution
    data class Resolved(val resolved: ResolvedRequest): Resolution {
        companion object {
            fun create(request: Request, entry: PatternEntry): Resolution {
                // The value is placed at the entry's output reference and lists that entry as its
                // only source.
                return Resolved(ResolvedRequest.create(entry.outputReference, request.pattern, request.isOptional, listOf(entry)))
            }
        }
    }

    /**
     * Gives back whichever request each case holds, so callers can continue without checking the
     * case.
     */
    fun unwrap(): Request {
        return when (this) {
            is Resolved -> resolved
            is PartiallyResolved -> remaining
            is Unresolved -> self
        }
    }

    fun isResolved(): Boolean { return this is Resolved }
    fun isPartiallyResolved(): Boolean { return this is PartiallyResolved }
    fun isUnresolved(): Boolean { return this is Unresolved }
}
