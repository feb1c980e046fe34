/*
 * Performs the dispatch step: given a visitor, pattern and context, it returns the visitor's
 * result of type T.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.core.pattern.Pattern

interface PatternInvoker<T, U> {
    operator fun invoke(
        visitor: PatternVisitor<T, U>,
        pattern: Pattern,
        context: PatternVisitorContext<U>
    ): T
}
