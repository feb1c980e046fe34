/*
 * Pairs a token's kind with its exact source text and the span it covers.
 */
package io.ralraro.arazzo.internal.criterion2

import io.ralraro.arazzo.internal.criterion.TextRange

data class CriterionExpressionToken(
    val kind: TokenKind,
    val text: String,
    val range: TextRange,
)

typealias Token = CriterionExpressionToken
