/*
 * Holds one candidate value that requests resolve against: its key path, output reference, pattern
 * and optionality, plus a callback that produces a Mutation result.
 */
package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.arazzo.internal.workflow.Mutation
import io.ralraro.core.pattern.Pattern

data class PatternEntry(
    val keyPath: String,
    val outputReference: String,
    val pattern: Pattern,
    val isOptional: Boolean,
    val callback: (PatternEntry) -> Result<Mutation>,
    val matchingPath: String? = null,
    val asyncDep: List<String> = emptyList(),
    val requiresOptionalPresenceGuard: Boolean = true
)
