/*
 * Groups a run's identifier, its original and effective config files, its report directory and an
 * optional filter.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import java.io.File

data class McpExecutionContext(
    val runId: String,
    val originalConfigFile: File,
    val configIdentity: String,
    val reportDirectory: File,
    val effectiveConfigFile: File,
    val configuredFilter: String?,
)
