/*
 * Holds the request arguments for OpenAPI example generation, bound by Jackson through the
 * annotated constructor; filter is optional.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class McpGenerateOpenApiExamplesArgs @JsonCreator constructor(
    @JsonProperty("specPath")
    val specPath: String,
    @JsonProperty("filter")
    val filter: String = ""
)
