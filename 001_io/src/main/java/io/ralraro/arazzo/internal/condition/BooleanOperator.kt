/*
 * Defines the two boolean comparison operators, each supplying its symbol, its opposite, a wrap of
 * a value and a type-checked matching function. toExpression pairs an operator with a comparison
 * value as a Condition.BooleanCondition, which later calls predicate, wrap and label. fromSymbol
 * maps a text symbol back to an entry.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Operand

enum class BooleanOperator : Operand<Boolean> {
    EQUALS {
        override fun label(): String {
            return "=="
        }

        // The operator with the opposite outcome.
        override fun normalize(): Operand<Boolean> {
            return NOT_EQUALS
        }

        override fun wrap(value: Boolean): Boolean {
            return value
        }

        override fun predicate(value: Boolean): (Any) -> Boolean {
            // A non-Boolean candidate never matches, so comparing the string "true" with true
            // gives false.
            return { candidate -> candidate is Boolean && candidate == value }
        }
    },
    NOT_EQUALS {
        override fun label(): String {
            return "!="
        }

        // The operator with the opposite outcome.
        override fun normalize(): Operand<Boolean> {
            return EQUALS
        }

        override fun wrap(value: Boolean): Boolean {
            // Negates the value, e.g. wrap(true) gives false, while EQUALS returns it unchanged.
            return !value
        }

        override fun predicate(value: Boolean): (Any) -> Boolean {
            // As with EQUALS, a non-Boolean candidate yields false here too, so for such input
            // neither operator matches.
            return { candidate -> candidate is Boolean && candidate != value }
        }
    };

    override fun toExpression(value: Boolean): Condition.BooleanCondition {
        return Condition.BooleanCondition(condition = this, comparisonValue = value)
    }

    override fun coerce(value: Boolean): Boolean {
        return super.coerce(value)
    }

    companion object {
        fun fromSymbol(symbol: String): BooleanOperator {
            // Looks up by label(), so "==" gives EQUALS; an unknown symbol such as "<" throws
            // RuntimeException.
            return entries.firstOrNull { it.label() == symbol }
                ?: throw RuntimeException("Unknown boolean operator: $symbol")
        }
    }
}
