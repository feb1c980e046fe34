/*
 * Holds one process-wide hook list, iterated in registration order by onEach.
 */
package io.ralraro.arazzo.external

object WorkflowTestHookRegistry {
    private val hooks = mutableListOf<WorkFlowTestHook>()

    fun register(hook: WorkFlowTestHook) {
        hooks.add(hook)
    }

    /**
     * Only the first equal entry goes, so a hook registered twice needs two calls.
     */
    fun remove(hook: WorkFlowTestHook) {
        hooks.remove(hook)
    }

    fun onEach(block: (WorkFlowTestHook) -> Unit) {
        hooks.forEach(block)
    }
}
