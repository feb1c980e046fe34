/*
 * Holds one link as plain strings: id, source and target are required, while both handle ids may
 * be absent and then default to null.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class Edge(
    @field:JsonProperty("id") val id: String,
    @field:JsonProperty("source") val source: String,
    @field:JsonProperty("target") val target: String,
    @field:JsonProperty("sourceHandle") val sourceHandle: String? = null,
    @field:JsonProperty("targetHandle") val targetHandle: String? = null
)
