/*
 * Holds a step name, an optional action and related step names, empty by default.
 */
package io.ralraro.arazzo.internal.branch

data class WorkflowBranch(
    val step: String,
    val action: String?,
    val relevantSteps: Set<String> = emptySet(),
)
