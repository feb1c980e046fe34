/*
 * Process-wide volatile switch that lets EventLog emit debug and error entries.
 */
package io.ralraro.enterprise.exec.internal.insights

object DebugMode {
    @Volatile
    var enabled: Boolean = false
}
