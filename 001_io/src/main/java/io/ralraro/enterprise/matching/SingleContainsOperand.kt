/*
 * Pairs a textual expression with a Value as an ArraySliceKind.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.value.Value

data class SingleContainsOperand(
    val expression: String,
    val value: Value
) : ArraySliceKind
