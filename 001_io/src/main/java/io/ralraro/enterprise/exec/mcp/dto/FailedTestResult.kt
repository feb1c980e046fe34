/*
 * Pairs a scenario with its failure message for JSON mapping.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class FailedTestResult(
    @JsonProperty("scenario") val scenario: String,
    @JsonProperty("message") val message: String
)
