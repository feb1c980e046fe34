/*
 * Pending keeps a registered block until start swaps in a RunningTask carrying its cancel handle.
 */
package io.ralraro.studio.internal.core.studio.events

sealed interface TaskState {
    data class Pending(
        val block: suspend () -> Unit,
        val cancellable: Boolean = true
    ) : TaskState

    class RunningTask(
        val handle: CancellableTask
    ) : TaskState
}
