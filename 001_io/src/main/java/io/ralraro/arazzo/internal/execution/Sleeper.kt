/*
 * Abstracts a millisecond pause so implementations can be swapped.
 */
package io.ralraro.arazzo.internal.execution

interface Sleeper {
    fun sleep(ms: Long)
}
