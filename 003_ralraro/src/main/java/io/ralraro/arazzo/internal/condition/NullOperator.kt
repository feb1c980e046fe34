/*
 * Null-test operators that reuse the "==" and "!=" labels of the boolean operators. Each one
 * ignores its argument in apply and returns a fixed NullCheck, and its predicate matches only that
 * same constant, by identity. inverse swaps the two entries.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Selector

enum class NullOperator(override val label: String) : Selector<NullCheck> {
    IS_NULL("==") {
        override fun apply(value: NullCheck): NullCheck {
            return NullCheck.NULL
        }

        override fun predicate(value: NullCheck): (Any) -> Boolean = { given ->
            given === NullCheck.NULL
        }

        override fun inverse(): Selector<NullCheck> {
            return IS_NOT_NULL
        }
    },

    IS_NOT_NULL("!=") {
        override fun apply(value: NullCheck): NullCheck {
            return NullCheck.NOT_NULL
        }

        override fun predicate(value: NullCheck): (Any) -> Boolean = { given ->
            given === NullCheck.NOT_NULL
        }

        override fun inverse(): Selector<NullCheck> {
            return IS_NULL
        }
    };

    companion object {
        /**
         * Lookup is by label, so "==" gives IS_NULL and "!=" gives IS_NOT_NULL; any other symbol
         * throws RuntimeException.
         */
        fun fromSymbol(symbol: String): NullOperator {
            return entries.firstOrNull { it.label == symbol } ?: throw RuntimeException("Unknown null operator: $symbol")
        }
    }
}
