/*
 * Describes one API used by a run; CoverageReporter deduplicates these by data-class equality, so
 * all four fields must match.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiInformation(
    @field:JsonProperty("apiName")
    val apiName: String,
    @field:JsonProperty("protocol")
    val protocol: String,
    @field:JsonProperty("baseUrl")
    val baseUrl: String,
    @field:JsonProperty("source")
    val source: String,
)
