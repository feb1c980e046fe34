/*
 * Parses criterion expression text in two stages: first the lexer tokenizes the input, then
 * ExpressionParser builds an Expression from those tokens and the original source.
 */
package io.ralraro.arazzo.internal.criterion.parse

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criteria.expression.Expression
import io.ralraro.arazzo.internal.criterion2.Lexer

object CriterionParser {
    internal fun parse(input: String): CriterionResult<Expression> {
        // A lexer failure is returned unchanged, so parsing never runs on it.
        return when (val tokens = Lexer(input).tokenize()) {
            is CriterionResult.Failure -> tokens
            is CriterionResult.Success -> ExpressionParser(source = input, tokens = tokens.value).parse()
        }
    }

    fun normalize(input: String): String {
        return PointerSegment.normalizePointer(input)
    }
}
