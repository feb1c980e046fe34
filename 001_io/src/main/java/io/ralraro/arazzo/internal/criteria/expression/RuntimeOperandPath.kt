/*
 * Holds a runtime operand as raw text, root, path segments, an optional pointer and its source
 * range.
 */
package io.ralraro.arazzo.internal.criteria.expression

import io.ralraro.arazzo.internal.criterion.TextRange

data class RuntimeOperandPath(
    val raw: String,
    val root: String,
    val segments: List<String>,
    val pointer: String?,
    val range: TextRange,
)
