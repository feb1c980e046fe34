/*
 * Pairs a workflow name with a map of patterns keyed by string.
 */
package io.ralraro.arazzo.internal.correlation

import io.ralraro.core.pattern.Pattern

internal data class ExtrapolatedWorkflow(val name: String, val pattern: Map<String, Pattern>)
