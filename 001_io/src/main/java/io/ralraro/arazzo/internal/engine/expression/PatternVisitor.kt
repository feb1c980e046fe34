package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

/**
 * PatternVisitor2 with the hooks under the names its implementers override: a JSON array arrives at
 * visitArray, any other pattern at visitOther, and a reference at visitDeferred, which by default
 * walks the pattern the reference points to.
 */
interface PatternVisitor<T, U> : PatternVisitor2<T, U> {
    fun visitArray(pattern: JSONArrayPattern, context: PatternVisitorContext<U>): T

    fun visitOther(pattern: Pattern, context: PatternVisitorContext<U>): T

    fun visitDeferred(pattern: DeferredPattern, context: PatternVisitorContext<U>): T =
        visitPattern(pattern.resolvedHop(context.resolver), context)

    override fun visitJsonArray(pattern: JSONArrayPattern, context: PatternVisitorContext<U>): T = visitArray(pattern, context)

    override fun visitGeneric(pattern: Pattern, context: PatternVisitorContext<U>): T = visitOther(pattern, context)
}
