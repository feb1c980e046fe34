/*
 * Operator contract over an expected T: match predicate, label, Condition form; coerce returns
 * expected unchanged by default.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.condition.Condition

interface Operand<T : Any> {
    fun predicate(expected: T): (Any) -> Boolean
    fun label(): String
    fun normalize(): Operand<T>
    fun coerce(expected: T): T = expected
    fun wrap(expected: T): T
    fun toExpression(expected: T): Condition
}
