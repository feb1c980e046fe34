/*
 * Carries one test run's outcome as a value: identity, timing, exit code, report inventory,
 * diagnostics, log details and requested versus effective filter.
 */
package io.ralraro.enterprise.exec.internal.mapping

import io.ralraro.enterprise.exec.internal.ctrf.McpReportInventory
import java.time.Instant

/**
 * Only the two dependency properties have defaults, so omitting them yields a null inventory and
 * the status "not_applicable".
 */
data class TestRunResult(
    val operation: String,
    val runId: String,
    val configPath: String,
    val configIdentity: String?,
    val reportDirectory: String?,
    val startedAt: Instant,
    val finishedAt: Instant,
    val exitCode: Int?,
    val inventory: McpReportInventory?,
    val diagnostics: List<String>,
    val warnings: List<String>,
    val logSummary: String,
    val logPath: String?,
    val logTruncated: Boolean,
    val verified: Boolean,
    val scope: String,
    val requestedFilter: String?,
    val effectiveFilter: String?,
    val executionError: Boolean,
    val dependencyInventory: McpReportInventory? = null,
    val dependencyUsageStatus: String = "not_applicable",
)
