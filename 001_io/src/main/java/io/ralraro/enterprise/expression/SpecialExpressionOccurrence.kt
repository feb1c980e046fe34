/*
 * Records one flagged expression: where it sits and which kind.
 */
package io.ralraro.enterprise.expression

import com.fasterxml.jackson.core.JsonPointer

data class SpecialExpressionOccurrence(
    val pointer: JsonPointer,
    val kind: ExpressionKind,
)
