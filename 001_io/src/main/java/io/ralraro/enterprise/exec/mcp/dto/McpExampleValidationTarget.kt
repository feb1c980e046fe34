/*
 * Holds one specification's validation outcome within McpExampleValidationResult; any status other
 * than "valid" adds it to that result's failure summary.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class McpExampleValidationTarget(
    @JsonProperty("specificationPath")
    val specificationPath: String,
    @JsonProperty("protocol")
    val protocol: String,
    @JsonProperty("exampleFiles")
    val exampleFiles: List<String> = emptyList(),
    @JsonProperty("status")
    val status: String,
    @JsonProperty("diagnostics")
    val diagnostics: List<String>
)
