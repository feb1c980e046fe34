/*
 * Sends a pattern to the PatternVisitor2 method for its concrete type, running each typed dispatch
 * inside the resolver's withCyclePrevention. Deferred patterns are resolved one hop and dispatched
 * again, and types without a dedicated method go to visitGeneric. When withCyclePrevention gives
 * back null, resolveCyclic takes over: it passes most patterns to visitGeneric, but retries an
 * empty object pattern with a shorter cycle prevention stack. Each step replaces the resolver in
 * the visitor context with the one withCyclePrevention hands to its block.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.enterprise.runtime.pattern.DeferredPattern2

internal class PatternResolver<T, U> : PatternDispatcher<T, U> {
    override fun dispatch(visitor: PatternVisitor2<T, U>, pattern: Pattern, context: PatternVisitorContext<U>): T {
        // A null from withCyclePrevention skips the type dispatch entirely and goes to
        // resolveCyclic.
        val result = context.resolver.withCyclePrevention(pattern, true) { r ->
            dispatch(context, pattern, visitor, r)
        } ?: return resolveCyclic(context, pattern, visitor)
        return result.value
    }

    private fun dispatch(context: PatternVisitorContext<U>, pattern: Pattern, visitor: PatternVisitor2<T, U>, r: Resolver): VisitResult<T> {
        // Visitors receive the resolver handed out by withCyclePrevention, so nested dispatches
        // continue from that resolver rather than the caller's.
        return context.withResolver(r).let {
            val ret = when (pattern) {
                is DeferredPattern -> resolveDeferred(pattern, visitor, it)
                is AnyPattern -> resolveAny(pattern, visitor, it)
                is JSONObjectPattern -> resolveJsonObject(pattern, visitor, it)
                is JSONArrayPattern -> resolveJsonArray(pattern, visitor, it)
                is ListPattern -> resolveList(pattern, visitor, it)
                is ScalarType -> resolveScalar(pattern, visitor, it)
                is DeferredPattern2 -> resolveEnterprise(pattern, visitor, it)
                else -> visitor.visitGeneric(pattern, it)
            }
            // The wrapper keeps a null T, such as ValuePatternExtractor's String?, apart from the
            // null on which dispatch falls back to resolveCyclic; without it a null visit result
            // would be rerouted there.
            VisitResult(ret)
        }
    }

    /**
     * Re-enters the public dispatch with the pattern one hop further resolved, so the target also
     * goes through cycle prevention and type matching, and chains of deferred patterns are
     * followed one hop at a time.
     */
    private fun resolveDeferred(pattern: DeferredPattern, visitor: PatternVisitor2<T, U>, context: PatternVisitorContext<U>): T =
        dispatch(visitor, pattern.resolvedHop(context.resolver), context)

    private fun resolveAny(pattern: AnyPattern, visitor: PatternVisitor2<T, U>, context: PatternVisitorContext<U>): T =
        visitor.visitAny(pattern, context)

    private fun resolveJsonObject(pattern: JSONObjectPattern, visitor: PatternVisitor2<T, U>, context: PatternVisitorContext<U>): T =
        visitor.visitObject(pattern, context)

    private fun resolveJsonArray(pattern: JSONArrayPattern, visitor: PatternVisitor2<T, U>, context: PatternVisitorContext<U>): T =
        visitor.visitJsonArray(pattern, context)

    private fun resolveList(pattern: ListPattern, visitor: PatternVisitor2<T, U>, context: PatternVisitorContext<U>): T =
        visitor.visitList(pattern, context)

    private fun resolveScalar(pattern: ScalarType, visitor: PatternVisitor2<T, U>, context: PatternVisitorContext<U>): T =
        visitor.visitScalar(pattern, context)

    private fun resolveEnterprise(pattern: DeferredPattern2, visitor: PatternVisitor2<T, U>, context: PatternVisitorContext<U>): T =
        visitor.visitEnterprise(pattern, context)

    // An empty object hit again during cycle prevention is retried with the
    // trailing empty objects trimmed from the cycle prevention stack.
    private fun resolveCyclic(context: PatternVisitorContext<U>, pattern: Pattern, visitor: PatternVisitor2<T, U>): T {
        if (pattern != emptyObjectPattern) return visitor.visitGeneric(pattern, context)

        val resolver = context.resolver
        val history = context.resolver.cyclePreventionStack

        // Walks the stack from its end to the last entry that is not an empty object and keeps
        // everything up to and including it: for [A, B, {}, {}] the walk stops at B, nextIndex()
        // is 1, and take(2) leaves [A, B]. A stack made only of empty objects becomes empty.
        val nearest = if (history.isNotEmpty()) {
            run {
                val iterator = history.listIterator(history.size)
                while (iterator.hasPrevious()) {
                    val pattern = iterator.previous()
                    if (pattern != emptyObjectPattern)
                        return@run history.take(iterator.nextIndex() + 1)
                }
                emptyList()
            }
        } else emptyList()

        val nearestResolver = resolver.copy(cyclePreventionStack = nearest)
        // Goes back through the public dispatch, so the retry runs under cycle prevention against
        // the trimmed stack.
        return dispatch(visitor, pattern, context.withResolver(nearestResolver))
    }

    companion object {
        /**
         * Candidates are compared with != here, so a pattern counts as the empty object only when
         * equals matches it against this instance.
         */
        private val emptyObjectPattern = JSONObjectPattern(emptyMap())
    }
}
