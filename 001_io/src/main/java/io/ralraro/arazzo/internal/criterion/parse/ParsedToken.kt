/*
 * Pairs a consumed token with the cursor where parsing continues.
 */
package io.ralraro.arazzo.internal.criterion.parse

import io.ralraro.arazzo.internal.criterion2.Token

internal data class ParsedToken(
    val token: Token,
    val next: CriterionExpressionTokenCursor,
)
