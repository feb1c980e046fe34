/*
 * Identifies an API used by tests. Because it is a data class, instances with equal fields are
 * equal, which lets reports deduplicate them.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiInformation(
    @field:JsonProperty("apiName") val apiName: String,
    @field:JsonProperty("protocol") val protocol: String,
    @field:JsonProperty("baseUrl")  val baseUrl: String,
    @field:JsonProperty("source") val source: String,
)
