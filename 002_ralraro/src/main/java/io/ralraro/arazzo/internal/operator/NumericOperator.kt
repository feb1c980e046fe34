/*
 * Implements numeric comparisons as enum constants. Each constant gives a predicate over any
 * value, a symbol, its logical opposite and an adjusted version of the expected value that its own
 * predicate accepts. Every predicate converts both sides to Double and rejects non-Number input.
 * fromSymbol turns a symbol back into its constant by matching it against describe().
 */
package io.ralraro.arazzo.internal.operator

import io.ralraro.arazzo.internal.criteria.ValueMatcher

enum class NumericOperator : ValueMatcher<Number> {
    EQUALS {
        override fun toPredicate(expected: Number) = expected.equalsTo()
        override fun describe() = "=="
        override fun negate() = NOT_EQUALS
        override fun adjust(expected: Number): Number = expected
    },
    NOT_EQUALS {
        override fun toPredicate(expected: Number) =  expected.notEqualsTo()
        override fun describe() = "!="
        override fun negate() = EQUALS
        // Shifting by one gives a value that differs from expected, for example 5 becomes 6.
        override fun adjust(expected: Number) = expected.offset(1)
    },
    LESS_THAN {
        override fun toPredicate(expected: Number) =  expected.lessThan()
        override fun describe() = "<"
        override fun negate() = GREATER_THAN_OR_EQUAL
        // For < 10 the adjusted value is 9, and for a Double 2.5 it is 1.5, so the result
        // satisfies the strict bound.
        override fun adjust(expected: Number) = expected.offset(-1)
    },
    LESS_THAN_OR_EQUAL {
        override fun toPredicate(expected: Number) =  expected.lessThanOrEqual()
        override fun describe() = "<="
        override fun negate() = GREATER_THAN
        override fun adjust(expected: Number): Number = expected
    },
    GREATER_THAN {
        override fun toPredicate(expected: Number) =  expected.greaterThan()
        override fun describe() = ">"
        override fun negate() = LESS_THAN_OR_EQUAL
        // For > 10 the adjusted value is 11.
        override fun adjust(expected: Number) = expected.offset(1)
    },
    GREATER_THAN_OR_EQUAL {
        override fun toPredicate(expected: Number) =  expected.greaterThanOrEqual()
        override fun describe() = ">="
        override fun negate() = LESS_THAN
        override fun adjust(expected: Number): Number = expected
    };

    /**
     * Only Int keeps integer arithmetic. Every other Number, including Long, is widened to Double
     * first, so a Long 3 offset by 1 becomes 4.0.
     */
    protected fun Number.offset(delta: Int): Number {
        return when (this) {
            is Int -> plus(delta)
            else -> toDouble().plus(delta)
        }
    }

    private fun Number.equalsTo(): (Any) -> Boolean {
        return { it is Number && it.toDouble() == toDouble() }
    }

    private fun Number.notEqualsTo(): (Any) ->  Boolean {
        return { it is Number && it.toDouble() != toDouble() }
    }

    private fun Number.lessThan(): (Any) -> Boolean {
        return { it is Number && it.toDouble() < toDouble() }
    }

    private fun Number.lessThanOrEqual(): (Any) -> Boolean {
        return { it is Number && it.toDouble() <= toDouble() }
    }

    private fun Number.greaterThan(): (Any) -> Boolean {
        return { it is Number && it.toDouble() > toDouble() }
    }

    private fun Number.greaterThanOrEqual(): (Any) -> Boolean {
        return { it is Number && it.toDouble() >= toDouble() }
    }

    companion object {
        fun fromSymbol(symbol: String): NumericOperator {
            // Lookup relies on describe() symbols being distinct among the entries. An unknown
            // symbol throws a RuntimeException.
            return entries.firstOrNull { it.describe() == symbol }
                ?: throw RuntimeException("Unknown numeric operator: $symbol")
        }
    }
}
