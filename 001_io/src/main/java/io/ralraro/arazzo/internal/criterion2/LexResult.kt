/*
 * Result of reading one token: the token and the cursor after it, or a failing position with a
 * message and optional hint.
 */
package io.ralraro.arazzo.internal.criterion2

internal sealed interface LexResult {
    data class Success(val token: CriterionExpressionToken, val next: CriterionExpressionLexerCursor) : LexResult
    data class Failure(val cursor: CriterionExpressionLexerCursor, val message: String, val hint: String? = null) : LexResult
}
