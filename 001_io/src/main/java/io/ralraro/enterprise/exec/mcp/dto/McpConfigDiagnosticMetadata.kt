/*
 * Carries the metadata attached to one config diagnostic as a Jackson-mapped value, copied field
 * by field from a ConfigValidationMetadata through the companion factory. Each of the five
 * properties is nullable and marked JsonInclude ALWAYS, so an absent value is written as an
 * explicit JSON null instead of being dropped. The matching param annotations let Jackson bind the
 * constructor arguments by those same names when reading.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.core.config.validation.ConfigValidationMetadata

data class McpConfigDiagnosticMetadata(
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @field:JsonProperty("title")
    @param:JsonProperty("title")
    val title: String?,
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @field:JsonProperty("keyword")
    @param:JsonProperty("keyword")
    val keyword: String?,
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @field:JsonProperty("description")
    @param:JsonProperty("description")
    val description: String?,
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @field:JsonProperty("deprecated")
    @param:JsonProperty("deprecated")
    val deprecated: Boolean?,
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    @field:JsonProperty("deprecationMessage")
    @param:JsonProperty("deprecationMessage")
    val deprecationMessage: String?,
) {
    companion object {
        /**
         * Copies all five values unchanged, with no defaults, so a null in the source stays null
         * in the output.
         */
        fun from(metadata: ConfigValidationMetadata): McpConfigDiagnosticMetadata {
            return McpConfigDiagnosticMetadata(
                title = metadata.title,
                keyword = metadata.keyword,
                description = metadata.description,
                deprecated = metadata.deprecated,
                deprecationMessage = metadata.deprecationMessage,
            )
        }
    }
}
