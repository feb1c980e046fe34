/*
 * Pairs a file creation or deletion with its phase around document edits.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

data class PlannedPhysicalMutation(
    val mutation: FileMutation,
    val phase: MutationPhase,
)
