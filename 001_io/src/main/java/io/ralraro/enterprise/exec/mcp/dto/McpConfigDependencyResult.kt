/*
 * Carries the outcome of one config-dependency operation as a JSON-mapped value. Each property is
 * named explicitly on both the constructor parameter and the backing field, so reading and writing
 * use the same keys. The three nullable identity and version properties are always written, as
 * null when absent. toStructuredContent turns the whole object into a plain key-to-value map
 * through the shared mapper.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import io.ralraro.enterprise.exec.internal.results.McpDependencyResults

data class McpConfigDependencyResult(
    @param:JsonProperty("contractVersion")
    @field:JsonProperty("contractVersion")
    val contractVersion: String,

    @param:JsonProperty("operation")
    @field:JsonProperty("operation")
    val operation: String,

    @param:JsonProperty("status")
    @field:JsonProperty("status")
    val status: McpConfigDependencyStatus,

    @param:JsonProperty("configPath")
    @field:JsonProperty("configPath")
    val configPath: String,

    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @param:JsonProperty("configIdentityBefore")
    @field:JsonProperty("configIdentityBefore")
    val configIdentityBefore: String?,

    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @param:JsonProperty("configIdentity")
    @field:JsonProperty("configIdentity")
    val configIdentity: String?,

    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @param:JsonProperty("configVersion")
    @field:JsonProperty("configVersion")
    val configVersion: Int?,

    @param:JsonProperty("validationStatus")
    @field:JsonProperty("validationStatus")
    val validationStatus: String,

    @param:JsonProperty("warnings")
    @field:JsonProperty("warnings")
    val warnings: List<String>,

    @param:JsonProperty("diagnostics")
    @field:JsonProperty("diagnostics")
    val diagnostics: List<String>
) {
    /**
     * The conversion runs through Jackson serialization, so map keys follow the JsonProperty names
     * and status becomes its lowercase wire string, such as "added".
     */
    fun toStructuredContent(): Map<String, Any?> {
        return McpDependencyResults.objectMapper.convertValue(this, McpDependencyResults.mapType)
    }
}
