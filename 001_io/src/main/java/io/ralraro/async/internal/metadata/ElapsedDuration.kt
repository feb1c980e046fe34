/*
 * Elapsed time that formats itself as seconds.
 */
package io.ralraro.async.internal.metadata

data class ElapsedDuration(
    val elapsed: Long,
) {
    constructor(start: Long, end: Long) : this(end - start)

    /**
     * Pads the remainder to three digits: 1234 gives 1.234, and 5 gives 0.005.
     */
    fun toSecondsString(): String = "${elapsed / 1000}.${(elapsed % 1000).toString().padStart(3, '0')}"
}
