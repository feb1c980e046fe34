/*
 * Records a step, an optional action and related step ids.
 */
package io.ralraro.arazzo.internal.correlation

internal data class WorkflowBranch(
    val step: String,
    val action: String?,
    val relevantSteps: Set<String> = emptySet(),
)
