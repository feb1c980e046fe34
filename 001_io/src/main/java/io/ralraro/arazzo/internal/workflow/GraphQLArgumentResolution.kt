/*
 * Holds an input schema of named patterns, plus generated mutations and per-name defaults, both
 * empty unless given.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

internal data class GraphQLArgumentResolution(
    val inputSchema: Map<String, Pattern>,
    val generatedMutations: List<Mutation> = emptyList(),
    val inputDefaults: Map<String, Map<String, Value>> = emptyMap()
)
