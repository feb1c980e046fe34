/*
 * Checks one keyed field of a value map against an operator and value, and returns a single-entry
 * map for that key. evaluate first looks for a matching value in the map, then hands keys the
 * resolver covers to the resolver, and otherwise falls back to a value built by the operator's
 * transform.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.criteria.Selector
import io.ralraro.core.pattern.ContractException

data class FieldCondition<T : Any>(
    val key: String,
    val operator: Selector<T>,
    val value: T
) : Criterion {

    override fun evaluate(map: Map<String, Any?>, resolver: ConditionResolver): Map<String, Any?> {
        // A missing match on a key the resolver does not cover leaves matchedValue null, so the
        // fallback below supplies the value. A covered key either returns the resolver's map
        // directly or throws.
        val matchedValue = matchValue(map) ?: if (!resolver.appliesTo(key)) null else {
            val resolvedValue = resolver.resolve(this)
            if (resolvedValue != null) {
                return resolvedValue
            }

            throw ContractException("None of the options matched the expected condition: $key ${operator.label} $value", key)
        }

        val result = matchedValue ?: operator.transform(value)
        return mapOf(key to result)
    }

    override fun negate(): Criterion {
        return copy(operator = operator.inverse(), value = operator.normalize(value))
    }

    fun matchValue(value: Any, predicate: (Any) -> Boolean = operator.toPredicate(this.value)): Any? {
        if (value is Map<*, *>) {
            val nestedValue = value[key]
            return nestedValue?.let { matchValue(it, predicate) }
        }

        // Returns the first non-null element that passes the predicate, so a list yields one
        // option rather than the whole collection.
        if (value is Collection<*>) return value.filterNotNull().find(predicate)
        if (predicate(value)) return value

        return null
    }

    override fun toString(): String {
        return "$key ${operator.label} $value"
    }

}
