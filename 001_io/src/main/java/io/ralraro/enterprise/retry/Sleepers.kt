/*
 * Blocks the calling thread, so an interrupt during a retry delay throws InterruptedException out
 * of the retry loop.
 */
package io.ralraro.enterprise.retry

val defaultSleeper: Sleeper = object : Sleeper {
    override fun sleep(millis: Long) = Thread.sleep(millis)
}
