/*
 * Describes one OpenAPI operation by its path, method and response code, with Jackson keys
 * matching the property names.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Protocol defaults to openapi, which supplies the value that Operation requires.
 */
data class OpenApiOperation(
    @param:JsonProperty("protocol") @field:JsonProperty("protocol") override val protocol: String = "openapi",
    @param:JsonProperty("path") @field:JsonProperty("path") val path: String,
    @param:JsonProperty("method") @field:JsonProperty("method") val method: String,
    @param:JsonProperty("responseCode") @field:JsonProperty("responseCode") val responseCode: Int,
) : Operation
