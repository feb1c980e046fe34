/*
 * Captures a suspending String-to-Boolean function with its argument so that runSuspend can invoke
 * it later.
 */
package io.ralraro.studio.internal.core.studio.events

class SuspendStringInvoker(
    private val function: suspend (String) -> Boolean,
    private val input: String
) {
    suspend fun runSuspend(): Boolean {
        return function.invoke(input)
    }
}
