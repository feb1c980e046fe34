/*
 * Mirrors a validation output tree as a JSON-mapped diagnostic, always writing message,
 * absoluteKeywordLocation and metadata even when they are null. The companion builds it from
 * ConfigValidationOutput and turns child outputs into nested diagnostics.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import io.ralraro.core.config.validation.ConfigValidationOutput

data class McpConfigDiagnostic(
    @param:JsonProperty("severity")
    @field:JsonProperty("severity")
    val severity: String,

    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @param:JsonProperty("message")
    @field:JsonProperty("message")
    val message: String?,

    @param:JsonProperty("keywordLocation")
    @field:JsonProperty("keywordLocation")
    val keywordLocation: String,

    @param:JsonProperty("instanceLocation")
    @field:JsonProperty("instanceLocation")
    val instanceLocation: String,

    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @param:JsonProperty("absoluteKeywordLocation")
    @field:JsonProperty("absoluteKeywordLocation")
    val absoluteKeywordLocation: String?,

    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @param:JsonProperty("metadata")
    @field:JsonProperty("metadata")
    val metadata: McpConfigDiagnosticMetadata?,

    @param:JsonProperty("details")
    @field:JsonProperty("details")
    val details: List<McpConfigDiagnostic>
) {
    companion object {
        /**
         * This recurses through output.details, so the result has the same nesting depth as the
         * source tree. An output with no details yields an empty list, which ends the recursion.
         */
        fun from(output: ConfigValidationOutput): McpConfigDiagnostic {
            // Severity is the enum constant's declared name, lowercased by Kotlin's
            // locale-independent lowercase(). The source's error text becomes message, and
            // metadata is converted only when present and otherwise stays null.
            return McpConfigDiagnostic(
                severity = output.severity.name.lowercase(),
                message = output.error,
                keywordLocation = output.keywordLocation,
                instanceLocation = output.instanceLocation,
                absoluteKeywordLocation = output.absoluteKeywordLocation,
                metadata = output.metadata?.let(McpConfigDiagnosticMetadata.Companion::from),
                details = output.details.map(::from)
            )
        }
    }
}
