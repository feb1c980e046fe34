/*
 * Lambda-friendly callback that turns a visitor, pattern and context into a result.
 */
package io.ralraro.arazzo.internal.pattern.visitor

import io.ralraro.core.pattern.Pattern

fun interface PatternHandler<T, U> {
    fun handle(visitor: PatternVisitor<T, U>, pattern: Pattern, ctx: PatternVisitorContext<U>): T
}
