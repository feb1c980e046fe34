/*
 * Holds five string arguments bound from JSON by Jackson through the annotated constructor, with
 * each JSON key matching its property name.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The annotations sit on both the parameter and the field, so reading and writing use the same
 * keys; only baseUrl is nullable.
 */
data class McpAddDependencyToConfigArgs @JsonCreator constructor(
    @param:JsonProperty("configPath") @field:JsonProperty("configPath") val configPath: String,
    @param:JsonProperty("name") @field:JsonProperty("name") val name: String,
    @param:JsonProperty("specificationPath") @field:JsonProperty("specificationPath") val specificationPath: String,
    @param:JsonProperty("expectedConfigIdentity") @field:JsonProperty("expectedConfigIdentity") val expectedConfigIdentity: String,
    @param:JsonProperty("baseUrl") @field:JsonProperty("baseUrl") val baseUrl: String? = null,
)
