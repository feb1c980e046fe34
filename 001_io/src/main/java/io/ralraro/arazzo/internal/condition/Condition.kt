/*
 * Models a typed comparison as one of four variants, each holding an operator and a comparison
 * value of the operator's type. matches, pairs and describe dispatch on the variant and delegate
 * to the operator's predicate, wrap and label, so a new variant must be added to each exhaustive
 * when. The toString overrides print a short type name instead of the class name, e.g.
 * "Boolean(condition=EQUALS, comparisonValue=true)".
 */
package io.ralraro.arazzo.internal.condition

sealed interface Condition {
    data class StringCondition(
        val condition: StringOperator,
        val comparisonValue: String,
    ) : Condition {
        override fun toString(): String {
            return "String(condition=$condition, comparisonValue=$comparisonValue)"
        }
    }

    data class NumericCondition(
        val condition: NumericOperator,
        val comparisonValue: Number,
    ) : Condition {
        override fun toString(): String {
            return "Numeric(condition=$condition, comparisonValue=$comparisonValue)"
        }
    }

    data class BooleanCondition(
        val condition: BooleanOperator,
        val comparisonValue: Boolean,
    ) : Condition {
        override fun toString(): String {
            return "Boolean(condition=$condition, comparisonValue=$comparisonValue)"
        }
    }

    data class NullCondition(
        val condition: NullOperator,
        val comparisonValue: NullState,
    ) : Condition {
        override fun toString(): String {
            return "Null(condition=$condition, comparisonValue=$comparisonValue)"
        }
    }

    /**
     * Builds the operator's predicate from the stored value and applies it to the candidate; for
     * BooleanCondition(EQUALS, true), matches(true) is true and matches("true") is false.
     */
    fun matches(value: Any): Boolean {
        return when (this) {
            is StringCondition -> condition.predicate(comparisonValue)(value)
            is NumericCondition -> condition.predicate(comparisonValue)(value)
            is BooleanCondition -> condition.predicate(comparisonValue)(value)
            is NullCondition -> condition.predicate(comparisonValue)(value)
        }
    }

    /**
     * Yields the stored value followed by the operator's wrap of it; for
     * BooleanCondition(NOT_EQUALS, true) that is true, then false.
     */
    fun pairs(): Sequence<Any> {
        return when (this) {
            is StringCondition -> sequenceOf(comparisonValue, condition.wrap(comparisonValue))
            is NumericCondition -> sequenceOf(comparisonValue, condition.wrap(comparisonValue))
            is BooleanCondition -> sequenceOf(comparisonValue, condition.wrap(comparisonValue))
            is NullCondition -> sequenceOf(comparisonValue, condition.wrap(comparisonValue))
        }
    }

    /**
     * Joins prefix, operator symbol and value with spaces, e.g. describe("x") on
     * BooleanCondition(EQUALS, false) gives "x == false".
     */
    fun describe(prefix: String): String {
        return when (this) {
            is StringCondition -> "$prefix ${condition.label()} $comparisonValue"
            is NumericCondition -> "$prefix ${condition.label()} $comparisonValue"
            is BooleanCondition -> "$prefix ${condition.label()} $comparisonValue"
            is NullCondition -> "$prefix ${condition.label()} $comparisonValue"
        }
    }
}
