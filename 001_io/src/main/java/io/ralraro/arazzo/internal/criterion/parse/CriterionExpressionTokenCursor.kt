/*
 * Immutable position into a token list; advance returns a new copy and leaves the original cursor
 * unchanged.
 */
package io.ralraro.arazzo.internal.criterion.parse

import io.ralraro.arazzo.internal.criterion2.Token

internal data class CriterionExpressionTokenCursor(
    val position: Int = 0,
) {
    /**
     * Positions outside the list throw IndexOutOfBoundsException.
     */
    fun tokenAt(tokens: List<Token>): Token {
        return tokens[position]
    }

    fun advance(steps: Int = 1): CriterionExpressionTokenCursor {
        return copy(position = position + steps)
    }
}

internal typealias TokenCursor = CriterionExpressionTokenCursor
