/*
 * Holds a candidate pattern with its key, optionality, outcome callback and async dependency
 * names, tested by requests.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.arazzo.internal.branch.StepOutcome
import io.ralraro.core.pattern.Pattern

data class PatternEntry(
    val key: String,
    val pattern: Pattern,
    val isOptional: Boolean,
    val callback: (PatternEntry) -> Result<StepOutcome>,
    val asyncDep: List<String> = emptyList()
)
