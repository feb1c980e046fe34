/*
 * Defines a visitor over patterns with one callback per pattern kind. resolve is the common entry
 * point: it hands each pattern to the dispatcher, which chooses the callback. Implementations
 * recurse by calling resolve on child patterns.
 */
package io.ralraro.arazzo.internal.pattern.visitor

import io.ralraro.arazzo.internal.branch.DelegatingPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

interface PatternVisitor<T, U> {
    val dispatcher: PatternHandler<T, U>

    /**
     * When the lookup path is still empty, as at the root, it is first seeded from the pattern's
     * typeAlias. Deeper calls keep the existing path.
     */
    fun resolve(pattern: Pattern, ctx: PatternVisitorContext<U>): T {
        val newResolver =
            when ((ctx.resolver.dictionaryLookupPath.isEmpty())) {
                true -> ctx.resolver.updateLookupPath(pattern.typeAlias)
                false -> ctx.resolver
            }
        return dispatcher.handle(
            visitor = this,
            pattern = pattern,
            ctx = ctx.copyWith(resolver = newResolver)
        )
    }

    fun resolveScalar(pattern: ScalarType, ctx: PatternVisitorContext<U>):T
    fun resolveJsonObject(pattern: JSONObjectPattern, ctx: PatternVisitorContext<U>): T
    fun resolveList(pattern: ListPattern, ctx: PatternVisitorContext<U>): T
    fun resolveJsonArray(pattern: JSONArrayPattern, ctx: PatternVisitorContext<U>): T
    fun resolveAny(pattern: AnyPattern, ctx: PatternVisitorContext<U>): T
    fun resolveGeneric(pattern: Pattern, ctx: PatternVisitorContext<U>): T

    /**
     * Unwraps the delegate and resolves it with the same context, so the wrapper adds no path
     * segment.
     */
    fun resolveHolder(pattern: DelegatingPattern, ctx: PatternVisitorContext<U>): T {
        return resolve(pattern.delegate,ctx)
    }



}
