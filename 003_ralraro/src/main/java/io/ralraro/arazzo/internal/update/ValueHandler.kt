/*
 * Strategy that visit delegates to, receiving the visitor, value and context.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.core.value.Value

fun interface ValueHandler<T, U> {
    fun apply(visitor: ValueVisitor<T, U>, value: Value, path: ValueVisitorContext<U>): T
}
