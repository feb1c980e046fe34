/*
 * Immutable record of a named workflow input: patterns keyed by name, and nested default values.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class WorkflowInputDefinition(
    val name: String,
    val pattern: Map<String, Pattern>,
    val defaults: Map<String, Map<String, Value>> = emptyMap()
)
