/*
 * Supplies a shared Sleeper that blocks the calling thread with Thread.sleep.
 */
package io.ralraro.arazzo.internal.runner

val sleeper: Sleeper =
    object : Sleeper {
        override fun sleep(millis: Long) {
            Thread.sleep(millis)
        }
    }
