/*
 * Result of inspecting one report, where every field has a default so callers set only what
 * applies.
 */
package io.ralraro.enterprise.exec.internal.ctrf

data class McpReportInspection(
    val artifact: McpReportArtifact? = null,
    val summaries: List<TestSummary> = emptyList(),
    val diagnostics: List<String> = emptyList(),
    val executedTests: Int = 0,
    val failedTests: Int = 0,
    val skippedTests: Int = 0,
)
