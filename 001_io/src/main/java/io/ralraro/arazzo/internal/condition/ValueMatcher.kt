package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.criteria.Operand
import io.ralraro.core.pattern.ContractException

/**
 * An [Assertion] that checks whether a value found at [path] satisfies [operator]
 * against [expected].
 */
data class ValueMatcher<T : Any>(
    val path: String,
    val operator: Operand<T>,
    val expected: T
) : Assertion {

    val predicate: Condition = operator.toExpression(expected)

    /**
     * Pairs EQUALS with NOT_EQUALS and the reverse.
     */
    override fun inverse(): ValueMatcher<T> = ValueMatcher(path, operator.normalize(), operator.coerce(expected))

    override fun evaluate(options: CandidateSource, resolver: ConditionResolver): Map<String, Any> {
        // Stops at the first candidate the predicate accepts; later candidates are never examined.
        val matched = options.candidates(path, listOf(predicate)).firstOrNull { it.satisfies() }
        // With no match, a resolver that claims the path takes over and must produce a result,
        // otherwise the check fails.
        if (matched == null && resolver.appliesTo(path)) {
            return resolver.resolveCondition(this)
                ?: throw ContractException("None of the options matched the expected condition: $path ${operator.label()} $expected", path)
        }
        // Without a matching candidate, a value is generated from the operator and the expected value.
        return mapOf((path) to (matched ?: operator.wrap(expected)))
    }

    override fun toString() = "$path ${operator.label()} $expected"

    @JvmName("satisfiesValue")
    fun satisfies(value: Any): Boolean = value.satisfies()

    fun Any.satisfies(): Boolean {
        return predicate.matches(this)
    }
}
