/*
 * Immutable record of a branch: a step name, an optional action and a set of relevant steps.
 */
package io.ralraro.arazzo.internal.workflow

data class WorkflowBranch(
    val step: String,
    val action: String?,
    val relevantSteps: Set<String> = emptySet()
)
