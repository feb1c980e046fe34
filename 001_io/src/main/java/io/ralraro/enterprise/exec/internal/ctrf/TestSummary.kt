/*
 * Holds pass and fail counts and failed tests for one spec's report.
 */
package io.ralraro.enterprise.exec.internal.ctrf

data class TestSummary(
    val specPath: String,
    val reportPath: String,
    val total: Int,
    val passed: Int,
    val failed: Int,
    val failedTests: List<FailedTest>,
)
