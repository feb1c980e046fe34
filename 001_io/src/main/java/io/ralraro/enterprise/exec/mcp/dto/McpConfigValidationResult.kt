/*
 * Describes the outcome of a config validation operation as a Jackson-mapped payload. Its
 * diagnostics are structured McpConfigDiagnostic entries, and configVersion is written as null
 * when absent.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.enterprise.exec.internal.results.McpValidationResults

data class McpConfigValidationResult(
    @field:JsonProperty("contractVersion")
    @param:JsonProperty("contractVersion")
    val contractVersion: String,
    @field:JsonProperty("operation")
    @param:JsonProperty("operation")
    val operation: String,
    @field:JsonProperty("status")
    @param:JsonProperty("status")
    val status: McpConfigValidationStatus,
    @field:JsonProperty("configPath")
    @param:JsonProperty("configPath")
    val configPath: String,
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @field:JsonProperty("configVersion")
    @param:JsonProperty("configVersion")
    val configVersion: Int?,
    @field:JsonProperty("diagnostics")
    @param:JsonProperty("diagnostics")
    val diagnostics: List<McpConfigDiagnostic>,
) {
    /**
     * The map conversion is handed to McpValidationResults.toMap, whereas the generation result
     * converts inline.
     */
    fun toStructuredContent(): Map<String, Any?> = McpValidationResults.toMap(this)
}
