/*
 * Describes the outcome of a config generation operation as a Jackson-mapped payload, and also
 * exposes it as a plain map. The identity before and after generation and the config version are
 * always written, even when null. Here, diagnostics are plain strings rather than structured
 * entries.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.enterprise.exec.internal.results.McpGenerationResults

data class McpConfigGenerationResult(
    @field:JsonProperty("contractVersion")
    @param:JsonProperty("contractVersion")
    val contractVersion: String,
    @field:JsonProperty("operation")
    @param:JsonProperty("operation")
    val operation: String,
    @field:JsonProperty("status")
    @param:JsonProperty("status")
    val status: McpConfigGenerationStatus,
    @field:JsonProperty("configPath")
    @param:JsonProperty("configPath")
    val configPath: String,
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @field:JsonProperty("configIdentityBefore")
    @param:JsonProperty("configIdentityBefore")
    val configIdentityBefore: String?,
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @field:JsonProperty("configIdentity")
    @param:JsonProperty("configIdentity")
    val configIdentity: String?,
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @field:JsonProperty("configVersion")
    @param:JsonProperty("configVersion")
    val configVersion: Int?,
    @field:JsonProperty("validationStatus")
    @param:JsonProperty("validationStatus")
    val validationStatus: String,
    @field:JsonProperty("warnings")
    @param:JsonProperty("warnings")
    val warnings: List<String>,
    @field:JsonProperty("diagnostics")
    @param:JsonProperty("diagnostics")
    val diagnostics: List<String>,
) {
    /**
     * Converts through McpGenerationResults' shared objectMapper and mapType, so the map keys are
     * the JsonProperty names and status becomes its wire string.
     */
    fun toStructuredContent(): Map<String, Any?> =
        McpGenerationResults.objectMapper.convertValue(this, McpGenerationResults.mapType)
}
