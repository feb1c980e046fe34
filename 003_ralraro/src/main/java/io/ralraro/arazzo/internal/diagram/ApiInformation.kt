/*
 * Describes one API used by the tested workflows, serialized to JSON under the four property names
 * given.
 */
package io.ralraro.arazzo.internal.diagram

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiInformation(
    @field:JsonProperty("apiName") val apiName: String,
    @field:JsonProperty("protocol") val protocol: String,
    @field:JsonProperty("baseUrl") val baseUrl: String,
    @field:JsonProperty("source") val source: String,
)
