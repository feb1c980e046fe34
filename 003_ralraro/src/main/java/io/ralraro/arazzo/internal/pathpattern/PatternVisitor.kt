/*
 * Declares a visitor over pattern kinds, where each dispatch method yields a T and U is extra data
 * carried in the context. Choosing the method by pattern type is left to the dispatcher.
 * dispatchPattern passes the visitor itself to the dispatcher so the matching method runs.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.arazzo.internal.correlation.CustomPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

interface PatternVisitor<T, U> {
    val dispatcher: PatternInvoker<T, U>

    /**
     * Only the first call of a walk finds an empty path and seeds it. Nested calls keep the path
     * their parent built.
     */
    fun dispatchPattern(pattern: Pattern, context: PatternVisitorContext<U>): T {
        // A root pattern starts the lookup path with its type alias
        val ctx = context.copy(resolver = when(context.resolver.dictionaryLookupPath.isEmpty()) {
            true -> context.resolver.updateLookupPath(pattern.typeAlias)
            else -> context.resolver
        })
        return dispatcher(this, pattern, ctx)
    }

    fun dispatchScalar(pattern: ScalarType, context: PatternVisitorContext<U>): T
    fun dispatchJsonObject(pattern: JSONObjectPattern, context: PatternVisitorContext<U>): T
    fun dispatchList(pattern: ListPattern, context: PatternVisitorContext<U>): T
    fun dispatchJsonArray(pattern: JSONArrayPattern, context: PatternVisitorContext<U>): T
    fun dispatchAny(pattern: AnyPattern, context: PatternVisitorContext<U>): T
    fun dispatchGeneric(pattern: Pattern, context: PatternVisitorContext<U>): T
    /**
     * A wrapped pattern is unwrapped to its base pattern and dispatched again with the same
     * context, so it adds nothing to the lookup path.
     */
    fun dispatchWrapped(pattern: CustomPattern, context: PatternVisitorContext<U>): T {
        return dispatchPattern(pattern.basePattern, context)
    }
}
