package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Pairs the enterprise and core version strings; neither has a default, so both must be given.
 */
data class RuntimeIdentity(
    @param:JsonProperty("enterpriseVersion") @field:JsonProperty("enterpriseVersion") val enterpriseVersion: String,
    @param:JsonProperty("coreVersion") @field:JsonProperty("coreVersion") val coreVersion: String,
)
