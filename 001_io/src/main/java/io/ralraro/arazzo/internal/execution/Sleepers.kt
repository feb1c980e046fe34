/*
 * Default Sleeper that blocks the calling thread with Thread.sleep.
 */
package io.ralraro.arazzo.internal.execution

val sleeper: Sleeper = object : Sleeper {
    override fun sleep(ms: Long) {
        Thread.sleep(ms)
    }
}
