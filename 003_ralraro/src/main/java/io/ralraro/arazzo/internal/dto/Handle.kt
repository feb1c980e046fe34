/*
 * Pairs a handle id with its source-or-target type and its side, serialized through the enums'
 * string values.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class Handle(
    @field:JsonProperty("id") val id: String,
    @field:JsonProperty("type") val type: HandleType,
    @field:JsonProperty("position") val position: HandlePosition
)
