/*
 * Holds the result of OpenAPI example generation, with contract version and operation name preset.
 * generatedCount defaults to generatedPaths.size, which works because that parameter comes
 * earlier, though callers may pass another value.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class McpGenerateOpenApiExamplesResult(
    @JsonProperty("contractVersion")
    val contractVersion: String = "1",
    @JsonProperty("operation")
    val operation: String = "generate_openapi_examples",
    @JsonProperty("status")
    val status: String,
    @JsonProperty("specPath")
    val specPath: String,
    @JsonProperty("generatedPaths")
    val generatedPaths: List<String>,
    @JsonProperty("generatedCount")
    val generatedCount: Int = generatedPaths.size,
    @JsonProperty("diagnostics")
    val diagnostics: List<String> = emptyList()
)
