/*
 * Bundles a Pattern with a map of named, possibly null values.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.core.pattern.Pattern

data class ConditionAdjustedPattern(
    val pattern: Pattern,
    val values: Map<String, Any?>,
)
