/*
 * Holds the JSON-serializable outcome of a test run for one specification: the report location,
 * the pass and fail counts, and details of each failure.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class TestSummaryResult(
    @JsonProperty("specification") val specification: String,
    @JsonProperty("reportPath") val reportPath: String,
    @JsonProperty("total") val total: Int,
    @JsonProperty("passed") val passed: Int,
    @JsonProperty("failed") val failed: Int,
    @JsonProperty("failedTests") val failedTests: List<FailedTestResult>
)
