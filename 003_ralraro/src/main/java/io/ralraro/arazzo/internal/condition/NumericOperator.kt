/*
 * Numeric comparison operators used by conditions. Each entry supplies a predicate that compares
 * both sides as Double, a symbol label, the opposite operator used for negation, and a transform
 * that yields a number satisfying the operator. fromSymbol looks entries up by label. The strict
 * and not-equal transforms rely on the shared offset helper to step past the bound.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Selector

enum class NumericOperator : Selector<Number> {
    EQUALS {
        override fun toPredicate(value: Number): (Any) -> Boolean {
            return { it is Number && it.toDouble() == value.toDouble() }
        }

        override val label: String
            get() = "=="

        override fun inverse(): NumericOperator {
            return NOT_EQUALS
        }

        override fun transform(value: Number): Number {
            return value
        }
    },
    NOT_EQUALS {
        override fun toPredicate(value: Number): (Any) -> Boolean {
            return { it is Number && it.toDouble() != value.toDouble() }
        }

        override val label: String
            get() = "!="

        override fun inverse(): NumericOperator {
            return EQUALS
        }

        override fun transform(value: Number): Number {
            // Adding one always gives a different number: 7 becomes 8, and 2.5 becomes 3.5.
            return value.offset(1)
        }
    },
    LESS_THAN {
        override fun toPredicate(value: Number): (Any) -> Boolean {
            return { it is Number && it.toDouble() < value.toDouble() }
        }

        override val label: String
            get() = "<"

        override fun inverse(): NumericOperator {
            return GREATER_THAN_OR_EQUAL
        }

        // Stepping down by one meets the strict bound: 10 gives 9, and 10.5 gives 9.5.
        override fun transform(value: Number): Number {
            return value.offset(-1)
        }
    },
    LESS_THAN_OR_EQUAL {
        override fun toPredicate(value: Number): (Any) -> Boolean {
            return { it is Number && it.toDouble() <= value.toDouble() }
        }

        override val label: String
            get() = "<="

        override fun inverse(): NumericOperator {
            return GREATER_THAN
        }

        override fun transform(value: Number): Number {
            return value
        }
    },
    GREATER_THAN {
        override fun toPredicate(value: Number): (Any) -> Boolean {
            return { it is Number && it.toDouble() > value.toDouble() }
        }

        override val label: String
            get() = ">"

        override fun inverse(): NumericOperator {
            // The inverse of > is <=, so negating x > 5 gives x <= 5, and the two together cover
            // every number.
            return LESS_THAN_OR_EQUAL
        }

        override fun transform(value: Number): Number {
            return value.offset(1)
        }
    },
    GREATER_THAN_OR_EQUAL {
        override fun toPredicate(value: Number): (Any) -> Boolean {
            return { it is Number && it.toDouble() >= value.toDouble() }
        }

        override val label: String
            get() = ">="

        override fun inverse(): NumericOperator {
            return LESS_THAN
        }

        override fun transform(value: Number): Number {
            return value
        }

    };

    companion object {
        fun fromSymbol(symbol: String): NumericOperator {
            // Labels are distinct within this enum, so at most one entry matches. An unknown
            // symbol such as "=>" raises a RuntimeException.
            return entries.find { it.label == symbol } ?: throw RuntimeException("Unknown numeric operator: $symbol")
        }
    }

    // Shifts the number by the given amount; integers stay integers, everything else becomes a double.
    protected fun Number.offset(ticks: Int): Number {
        // Only Int keeps its type: a Long 5 offset by 1 comes back as the Double 6.0.
        if (this is Int) return this + ticks
        return this.toDouble() + ticks
    }
}
