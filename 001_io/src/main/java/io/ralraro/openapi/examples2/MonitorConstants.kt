/*
 * Holds the monitor path string and a private version constant.
 */
package io.ralraro.openapi.examples2

object MonitorConstants {
    const val monitorPath = "/monitor"
    private const val version = "2"
}
