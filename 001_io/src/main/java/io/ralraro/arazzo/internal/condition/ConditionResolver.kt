/*
 * Holds the strictness settings, a fallback for value matchers and the evaluation context that
 * conditions consult during evaluation.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Assertion

data class ConditionResolver(
    val strictFor: Set<String> = emptySet(),
    val onStrictFailure: (ValueMatcher<*>) -> Any = { Unresolved },
    val strict: Boolean = false,
    val evaluationContext: EvaluationContext = DefaultEvaluationContext
) {
    object Unresolved
    // When strict is set, an empty strictFor applies to every key; when strict is unset, it
    // applies to none.
    fun appliesTo(key: String): Boolean = strict && (key in strictFor || strictFor.isEmpty())
    fun withStrictFor(key: String): ConditionResolver = copy(strictFor = strictFor + key, strict = true)
    fun resolveReference(value: String): Resolution = evaluationContext.reference(value)
    // Only value matchers get a fallback. When onStrictFailure returns the Unresolved sentinel,
    // which is its default, the result is null.
    fun resolveCondition(condition: Assertion): Map<String, Any>? {
        if (condition !is ValueMatcher<*>) return null
        val result = onStrictFailure(condition)
        if (result is Unresolved) return null
        return mapOf(condition.path to result)
    }
}
