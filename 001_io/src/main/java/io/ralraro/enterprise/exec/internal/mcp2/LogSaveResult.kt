/*
 * Carries an optional path and an optional warning, both null by default.
 */
package io.ralraro.enterprise.exec.internal.mcp2

data class LogSaveResult(
    val path: String? = null,
    val warning: String? = null,
)
