/*
 * Numeric comparison operators for conditions. Each entry compares a candidate with the expected
 * number after converting both to Double. normalize returns the logical complement, and wrap may
 * shift a value by one. toExpression pairs the operator with its expected value in a
 * NumericCondition, and fromLabel or fromSymbol resolve an operator from its symbol.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Operand

enum class NumericOperator : Operand<Number> {
    EQUALS {
        // Converting to Double makes Int 3 equal to Double 3.0. A candidate that is not a Number
        // fails every predicate here, including NOT_EQUALS, so "abc" is neither equal nor unequal
        // to 5.
        override fun predicate(expected: Number): (Any) -> Boolean = { it is Number && it.toDouble() == expected.toDouble() }
        override fun label(): String = "=="
        // The pairs are complements: EQUALS with NOT_EQUALS, LESS_THAN with GREATER_THAN_OR_EQUAL,
        // and LESS_THAN_OR_EQUAL with GREATER_THAN.
        override fun normalize(): NumericOperator = NOT_EQUALS

        override fun wrap(value: Number): Number = value
    },
    NOT_EQUALS {
        override fun predicate(expected: Number): (Any) -> Boolean = { it is Number && it.toDouble() != expected.toDouble() }
        override fun label(): String = "!="
        override fun normalize(): NumericOperator = EQUALS

        override fun wrap(value: Number): Number = value.addOffset(1)
    },
    LESS_THAN {
        override fun predicate(expected: Number): (Any) -> Boolean = { it is Number && it.toDouble() < expected.toDouble() }
        override fun label(): String = "<"
        override fun normalize(): NumericOperator = GREATER_THAN_OR_EQUAL

        // LESS_THAN.wrap(5) gives 4 and wrap(2.5) gives 1.5. A Long 5L comes back as Double 4.0,
        // because only Int keeps its type.
        override fun wrap(value: Number): Number = value.addOffset(-1)
    },
    LESS_THAN_OR_EQUAL {
        override fun predicate(expected: Number): (Any) -> Boolean = { it is Number && it.toDouble() <= expected.toDouble() }
        override fun label(): String = "<="
        override fun normalize(): NumericOperator = GREATER_THAN

        override fun wrap(value: Number): Number = value
    },
    GREATER_THAN {
        override fun predicate(expected: Number): (Any) -> Boolean = { it is Number && it.toDouble() > expected.toDouble() }
        override fun label(): String = ">"
        override fun normalize(): NumericOperator = LESS_THAN_OR_EQUAL

        override fun wrap(value: Number): Number = value.addOffset(1)
    },
    GREATER_THAN_OR_EQUAL {
        override fun predicate(expected: Number): (Any) -> Boolean = { it is Number && it.toDouble() >= expected.toDouble() }
        override fun label(): String = ">="
        override fun normalize(): NumericOperator = LESS_THAN

        override fun wrap(value: Number): Number = value
    };

    // Integers stay integers; any other number is widened to Double.
    protected fun Number.addOffset(offset: Int): Number = when (this) {
        is Int -> this + offset
        else -> (this.toDouble() + offset)
    }

    override fun toExpression(expected: Number): Condition {
        return Condition.NumericCondition(this, expected)
    }

    companion object {
        fun fromLabel(label: String): NumericOperator {
            // Symbols are unique across entries, so an unknown symbol such as "=<" throws.
            return entries.find { it.label() == label } ?: throw RuntimeException("Unknown numeric operator: $label")
        }

        fun fromSymbol(symbol: String): NumericOperator = fromLabel(symbol)
    }
}
