/*
 * Defines a visitor over Pattern nodes, with one method per pattern kind, that works together with
 * a PatternDispatcher. visitPattern hands the node to the dispatcher, which calls back the
 * matching visit method. Implementers inherit a default visitPattern that seeds an empty lookup
 * path with the pattern's typeAlias. They also inherit a default visitEnterprise that unwraps a
 * deferred pattern.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.enterprise.runtime.pattern.DeferredPattern2

interface PatternVisitor2<T, U> {
    val dispatcher: PatternDispatcher<T, U>

    fun visitPattern(pattern: Pattern, context: PatternVisitorContext<U>): T {
        // The path is named after typeAlias only while it is still empty. A non-empty path built
        // by a parent is kept unchanged.
        val updatedContext = when {
            context.resolver.dictionaryLookupPath.isEmpty() -> {
                val resolver = context.resolver.updateLookupPath(pattern.typeAlias)
                context.copy(resolver = resolver)
            }
            else -> context
        }
        return dispatcher.dispatch(this, pattern, updatedContext)
    }

    fun visitScalar(type: ScalarType, context: PatternVisitorContext<U>): T

    fun visitObject(pattern: JSONObjectPattern, context: PatternVisitorContext<U>): T

    fun visitList(pattern: ListPattern, context: PatternVisitorContext<U>): T

    fun visitJsonArray(
        pattern: JSONArrayPattern,
        context: PatternVisitorContext<U>
    ): T

    fun visitAny(pattern: AnyPattern, context: PatternVisitorContext<U>): T

    fun visitGeneric(pattern: Pattern, context: PatternVisitorContext<U>): T

    fun visitEnterprise(deferred: DeferredPattern2, context: PatternVisitorContext<U>): T {
        // Unwraps the deferred pattern and re-enters through visitPattern, so the delegate is
        // dispatched like any other node.
        return visitPattern(deferred.delegate(), context)
    }
}
