/*
 * Callback that decides, per target name, whether testing should stop.
 */
package io.ralraro.studio.internal.core.studio.asynctest

fun interface StopCondition {
    fun shouldAbort(targetName: String): Boolean
}
