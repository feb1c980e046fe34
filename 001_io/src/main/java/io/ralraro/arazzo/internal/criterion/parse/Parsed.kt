/*
 * Pairs a parsed value with the cursor where parsing continues.
 */
package io.ralraro.arazzo.internal.criterion.parse

internal data class Parsed<T>(
    val value: T,
    val next: CriterionExpressionTokenCursor,
)

internal typealias ParseResult<T> = Parsed<T>
