/*
 * Null-check operators for conditions. Each entry gives a predicate that treats both
 * NullState.NULL and NullValue as null, a symbol label, its opposite through normalize, and a wrap
 * that ignores its input and returns the entry's own state. toExpression builds a NullCondition,
 * and fromLabel or fromSymbol look an entry up by its label.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Operand
import io.ralraro.core.value.NullValue

enum class NullOperator : Operand<NullState> {
    IS_NULL {
        // The expected argument is ignored, and only the candidate is inspected.
        override fun predicate(expected: NullState): (Any) -> Boolean = { it == NullState.NULL || it == NullValue }

        override fun label(): String = "=="

        override fun normalize(): Operand<NullState> = IS_NOT_NULL

        override fun wrap(value: NullState): NullState = NullState.NULL
    },
    IS_NOT_NULL {
        override fun predicate(expected: NullState): (Any) -> Boolean = { it != NullState.NULL && it != NullValue }

        override fun label(): String = "!="

        override fun normalize(): Operand<NullState> = IS_NULL

        override fun wrap(value: NullState): NullState = NullState.NOT_NULL;
    };

    override fun toExpression(expected: NullState): Condition {
        return Condition.NullCondition(this, expected)
    }

    companion object {
        fun fromLabel(label: String): NullOperator {
            // Labels are unique within this enum, so find yields at most one entry; a label like
            // "<" throws.
            return entries.find { it.label() == label } ?: throw RuntimeException("Unknown null operator: $label")
        }

        fun fromSymbol(symbol: String): NullOperator = fromLabel(symbol)
    }
}
