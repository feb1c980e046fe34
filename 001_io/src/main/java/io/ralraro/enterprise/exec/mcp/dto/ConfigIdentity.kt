/*
 * Pairs a config path with an identity for JSON mapping.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

data class ConfigIdentity(
    @JsonProperty("path") val path: String,
    @JsonProperty("identity") @field:JsonInclude(JsonInclude.Include.ALWAYS) val identity: String?
)
