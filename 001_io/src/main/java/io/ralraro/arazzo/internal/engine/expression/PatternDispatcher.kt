/*
 * Routes a pattern to the matching visit method of a PatternVisitor2 and returns that method's
 * result.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.core.pattern.Pattern

interface PatternDispatcher<T, U> {
    fun dispatch(visitor: PatternVisitor2<T, U>, pattern: Pattern, context: PatternVisitorContext<U>): T
}
