/*
 * Provides the shared Sleeper, which blocks the calling thread with Thread.sleep.
 */
package io.ralraro.arazzo.internal.flow

val sleeper: Sleeper = object : Sleeper {
    override fun sleep(millis: Long) {
        Thread.sleep(millis)
    }
}
