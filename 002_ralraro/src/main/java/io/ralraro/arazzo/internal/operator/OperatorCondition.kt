/*
 * Pairs a key with a matcher and an expected value to form a criterion. Evaluating it returns
 * either the matching fact found under the key or a value made to satisfy the operator.
 */
package io.ralraro.arazzo.internal.operator

import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.criteria.ValueMatcher
import io.ralraro.core.pattern.ContractException

data class OperatorCondition<T : Any>(val key: String, val operator: ValueMatcher<T>, val value: T): Criterion {
    /**
     * Both the operator and the value are replaced, with the new value supplied by
     * operator.negatedValue.
     */
    override fun negate(): Criterion = OperatorCondition(key, operator.negate(), operator.negatedValue(value))

    override fun evaluate(facts: Map<String, Any?>, options: EvaluationOptions): Map<String, Any> {
        val matchedValue = matchValue(facts)

        // A missing match fails only for required keys. In that case evaluateOptions may still
        // satisfy the condition, and a null result throws with the key as breadcrumb.
        if (matchedValue == null && options.isRequired(key)) {
            return options.evaluateOptions(this) ?: throw ContractException(breadCrumb = key, errorMessage = "None of the options matched the expected condition: $this")
        }

        // Without a match the result falls back to adjust, so key < 10 yields key mapped to 9.
        return mapOf(key to (matchedValue ?: operator.adjust(value)))
    }

    // Maps are searched under the key, collections yield their first matching element
    fun matchValue(source: Any, predicate: (Any) -> Boolean = operator.toPredicate(value)): Any? {
        // Nested maps recurse under the same key. A missing or null entry gives null, and
        // collection elements are tested without recursion.
        return when (source) {
            is Map<*, *> -> source[key]?.let { matchValue(it, predicate) }
            is Collection<*> -> source.firstNotNullOfOrNull { item -> item?.takeIf { predicate(it) } }
            else -> if (predicate(source)) source else null
        }
    }

    override fun toString(): String {
        return "$key ${operator.describe()} $value"
    }
}
