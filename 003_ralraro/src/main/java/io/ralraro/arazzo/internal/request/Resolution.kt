/*
 * Models the three outcomes of matching a request against an entry. unwrap returns the request
 * that each outcome carries, so callers keep a Request whatever the outcome.
 */
package io.ralraro.arazzo.internal.request

internal sealed interface Resolution {
    fun isResolved(): Boolean = this is Resolved
    fun isPartiallyResolved(): Boolean = this is PartiallyResolved
    fun isUnresolved(): Boolean = this is Unresolved

    fun unwrap(): Request = when (this) {
        is Resolved -> this.resolved
        is PartiallyResolved -> this.remaining
        is Unresolved -> this.self
    }

    data class Resolved(val resolved: ResolvedRequest) : Resolution {
        companion object {
            /**
             * Takes pattern and optionality from the request but the key from the entry, and lists
             * that entry as the only one.
             */
            fun create(request: Request, entry: PatternEntry): Resolution {
                return Resolved(
                    ResolvedRequest.create(
                        key = entry.key,
                        pattern = request.pattern,
                        isOptional = request.isOptional,
                        entries = listOf(entry)
                    )
                )
            }
        }
    }

    data class PartiallyResolved(val remaining: Request) : Resolution
    data class Unresolved(val self: Request) : Resolution
}
