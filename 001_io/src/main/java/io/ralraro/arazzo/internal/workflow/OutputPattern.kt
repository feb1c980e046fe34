/*
 * Pairs a pattern with visitor and key path prefixes, an optional matching prefix, and a callback
 * from PatternEntry to Result<StatusGroup>.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.graphql.response.PatternEntry
import io.ralraro.core.pattern.Pattern

data class OutputPattern(
    val visitorPathPrefix: String,
    val keyPathPrefix: String,
    val pattern: Pattern,
    val matchingPathPrefix: String? = null,
    val callBack: (PatternEntry) -> Result<StatusGroup>,
)
