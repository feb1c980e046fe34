/*
 * Declares a single blocking pause whose duration is given in milliseconds.
 */
package io.ralraro.arazzo.internal.runner

interface Sleeper {
    fun sleep(millis: Long)
}
