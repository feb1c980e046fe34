/*
 * Evaluates a condition through a ConditionResolver into a result map; inverted evaluation simply
 * evaluates the negated criterion.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.condition.ConditionResolver

interface Criterion {
    fun negate(): Criterion
    fun evaluate(values: Map<String, Any>, resolver: ConditionResolver): Map<String, Any>
    fun evaluateInverted(values: Map<String, Any>, resolver: ConditionResolver): Map<String, Any> {
        return negate().evaluate(values, resolver)
    }
}
