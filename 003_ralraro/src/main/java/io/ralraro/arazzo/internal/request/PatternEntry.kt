/*
 * Holds one candidate for resolving requests: a key, its pattern, whether it is optional, a
 * callback yielding a Mutation result, and async dependency names.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.correlation.Mutation
import io.ralraro.core.pattern.Pattern

internal data class PatternEntry(
    val key: String,
    val pattern: Pattern,
    val isOptional: Boolean,
    val callback: (PatternEntry) -> Result<Mutation>,
    val asyncDep: List<String> = emptyList(),
)
