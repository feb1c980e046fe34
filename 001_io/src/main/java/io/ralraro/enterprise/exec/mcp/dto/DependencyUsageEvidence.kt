/*
 * Holds one status string, mapped by Jackson to the "status" key.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class DependencyUsageEvidence(
    @JsonProperty("status") val status: String
)
