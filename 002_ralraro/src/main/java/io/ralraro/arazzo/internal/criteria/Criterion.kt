/*
 * Describes a condition that evaluates a variable map into a result map and can produce its own
 * negation. By default, the negated evaluation just evaluates negate().
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.operator.EvaluationOptions

interface Criterion {
    fun negate(): Criterion
    fun evaluate(vars: Map<String, Any?>, options: EvaluationOptions): Map<String, Any?>
    fun evaluateNegated(vars: Map<String, Any?>, options: EvaluationOptions): Map<String, Any?> = negate().evaluate(
        vars,
        options
    )
}
