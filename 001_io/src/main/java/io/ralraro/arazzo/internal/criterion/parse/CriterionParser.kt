package io.ralraro.arazzo.internal.criterion.parse

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criteria.expression.Expression
import io.ralraro.arazzo.internal.evaluation.criteria.expression.lexer.CriterionTokenizer

object CriterionParser {
    fun parse(input: String): CriterionResult<Expression> {
        // A tokenizer failure is returned unchanged, so the expression parser only ever sees a
        // full token list, alongside the raw input.
        return when (val tokens = CriterionTokenizer.tokenize(input)) {
            is CriterionResult.Failure -> tokens
            is CriterionResult.Success -> ExpressionParser(input = input, tokens = tokens.value).parse()
        }
    }

    fun normalize(input: String): String {
        return PointerSegment.normalizePointer(input)
    }
}
