/*
 * Chains two requests, offering each entry to the first and, if the first does not fully resolve
 * it, to the second with the same entry. Accessors read from the first request until it is scalar,
 * then from the second. Pattern, optionality and matching always come from the first.
 */
package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

internal class SequenceRequest(private val first: Request, private val second: Request) : Request {
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        val result = first.resolve(entry, resolver)
        if (result is Resolved) return result
        val head = result.unwrap()
        // A head of width 0 counts as finished, for example a BestOfRequest already holding a best
        // entry, so its value is resolved at the entry's output reference.
        if (head.width == 0) return Resolved(head.resolveValue(entry.outputReference))
        return matchFrom(head, entry, resolver)
    }

    private fun matchFrom(head: Request, entry: PatternEntry, resolver: Resolver): Resolution {
        return when (val result = second.resolve(entry, resolver)) {
            is Resolved -> result
            is PartiallyResolved -> PartiallyResolved(SequenceRequest(head, result.remaining))
            is Unresolved -> {
                val next = SequenceRequest(head, result.self)
                // The rebuilt sequence is Unresolved only when both parts are scalar; otherwise it
                // is kept as partial progress.
                if (next.isScalar) Unresolved(next)
                else PartiallyResolved(next)
            }
        }
    }

    override fun toPattern(resolver: Resolver): Pattern? {
        return if (first.isScalar) second.toPattern(resolver)
        else first.toPattern(resolver)
    }

    override fun resolveValue(path: String): ResolvedRequest {
        return if (first.isScalar) second.resolveValue(path) else first.resolveValue(path)
    }

    override val width: Int
        get() = if (first.isScalar) second.width else first.width

    override val isScalar get() = first.isScalar && second.isScalar

    override fun getExample(resolver: Resolver): Any? {
        return if (first.isScalar) second.getExample(resolver) else first.getExample(resolver)
    }

    override val pattern: Pattern get() = first.pattern

    override val isOptional: Boolean get() = first.isOptional

    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean {
        return first.matches(entry, resolver)
    }
}
