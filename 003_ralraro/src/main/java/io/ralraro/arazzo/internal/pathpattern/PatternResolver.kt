/*
 * Routes a pattern to the visitor callback for its kind, so a visitor such as PathValueResolver
 * only handles concrete kinds. Each call runs under the resolver's withCyclePrevention, keyed on
 * the pattern, and hands the visitor a context that carries the resolver the lambda receives.
 * Deferred references are followed one hop at a time by re-entering invoke. When
 * withCyclePrevention yields null, resolveWithCycleCheck gives empty object patterns a second
 * attempt and sends everything else to dispatchGeneric.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.arazzo.internal.correlation.CustomPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.resolvedHop

internal class PatternResolver<T, in U> : PatternInvoker<T, U> {
    override fun invoke(
        visitor: PatternVisitor<T, U>,
        pattern: Pattern,
        context: PatternVisitorContext<U>,
    ): T {
        val key = pattern
        // Nested calls must run with the resolver passed into the lambda, not the outer one. The
        // elvis also fires when the visitor itself returns null, not only when the call is
        // blocked.
        return context.resolver.withCyclePrevention(key, true) { newResolver ->
            val newContext = context.withResolver(newResolver)
            // DeferredPattern is checked first, so a reference is resolved before its kind is
            // inspected; anything unmatched goes to dispatchGeneric.
            when (key) {
                is DeferredPattern -> resolveDeferred(key, visitor, newContext)
                is AnyPattern -> resolveAny(key, visitor, newContext)
                is JSONObjectPattern -> resolveObject(key, visitor, newContext)
                is JSONArrayPattern -> resolveArray(key, visitor, newContext)
                is ListPattern -> resolveList(key, visitor, newContext)
                is ScalarType -> resolveScalar(key, visitor, newContext)
                is CustomPattern -> resolveCustom(key, visitor, newContext)
                else -> visitor.dispatchGeneric(key, newContext)
            }
        } ?: resolveWithCycleCheck(context, pattern, visitor)
    }

    /**
     * resolvedHop resolves a single level, and re-entering invoke sends the result through cycle
     * prevention again, so each hop in a chain of references is checked.
     */
    private fun resolveDeferred(pattern: DeferredPattern, visitor: PatternVisitor<T, U>, context: PatternVisitorContext<U>): T =
        invoke(visitor, resolvedHop(pattern, context.resolver), context)

    private fun resolveAny(pattern: AnyPattern, visitor: PatternVisitor<T, U>, context: PatternVisitorContext<U>): T =
        visitor.dispatchAny(pattern, context)

    private fun resolveObject(pattern: JSONObjectPattern, visitor: PatternVisitor<T, U>, context: PatternVisitorContext<U>): T =
        visitor.dispatchJsonObject(pattern, context)

    private fun resolveArray(pattern: JSONArrayPattern, visitor: PatternVisitor<T, U>, context: PatternVisitorContext<U>): T =
        visitor.dispatchJsonArray(pattern, context)

    private fun resolveList(pattern: ListPattern, visitor: PatternVisitor<T, U>, context: PatternVisitorContext<U>): T =
        visitor.dispatchList(pattern, context)

    private fun resolveScalar(pattern: ScalarType, visitor: PatternVisitor<T, U>, context: PatternVisitorContext<U>): T =
        visitor.dispatchScalar(pattern, context)

    private fun resolveCustom(pattern: CustomPattern, visitor: PatternVisitor<T, U>, context: PatternVisitorContext<U>): T =
        visitor.dispatchWrapped(pattern, context)

    // An empty object pattern blocked by cycle prevention is retried after trimming trailing empty-object entries from the stack
    private fun resolveWithCycleCheck(context: PatternVisitorContext<U>, pattern: Pattern, visitor: PatternVisitor<T, U>): T =
        when (pattern) {
            // The match uses equality with the shared empty pattern. For example, a stack ending
            // [A, {}, {}] is retried as [A]; only the tail is trimmed, so a {} earlier in the
            // stack stays.
            emptyObjectPattern -> invoke(
                visitor,
                pattern,
                context.withResolver(
                    context.resolver.copy(
                        cyclePreventionStack = context.resolver.cyclePreventionStack.dropLastWhile { it == emptyObjectPattern }
                    )
                )
            )
            else -> visitor.dispatchGeneric(pattern, context)
        }

    companion object {
        /**
         * A single instance serves both as the comparison value and as the element filtered from
         * the stack.
         */
        private val emptyObjectPattern = JSONObjectPattern(emptyMap())
    }
}
