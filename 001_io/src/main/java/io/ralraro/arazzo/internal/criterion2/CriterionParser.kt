/*
 * Parsing here returns the lexer's token list, or its diagnostic, without building a tree.
 */
package io.ralraro.arazzo.internal.criterion2

import io.ralraro.arazzo.internal.criterion.CriterionResult

object CriterionParser {
    fun parse(input: String): CriterionResult<List<CriterionExpressionToken>> =
        Lexer(input).tokenize()
}
