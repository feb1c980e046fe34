/*
 * Abstracts a pause of a given number of milliseconds.
 */
package io.ralraro.arazzo.internal.flow

interface Sleeper {
    fun sleep(millis: Long)
}
