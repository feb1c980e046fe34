/*
 * Records the test filter scope that was requested and the scope actually applied, each as an
 * optional single filter and as a list, in a Jackson-mapped value.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The field-level ALWAYS inclusion writes requestedFilter and effectiveFilter as explicit nulls
 * when they are null, even if the mapper's default would leave null properties out.
 */
data class TestScope(
    @param:JsonProperty("kind")
    @field:JsonProperty("kind")
    val kind: String,
    @param:JsonProperty("requestedFilter")
    @field:JsonProperty("requestedFilter")
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    val requestedFilter: String?,
    @param:JsonProperty("requestedFilters")
    @field:JsonProperty("requestedFilters")
    val requestedFilters: List<String>,
    @param:JsonProperty("effectiveFilter")
    @field:JsonProperty("effectiveFilter")
    @field:JsonInclude(JsonInclude.Include.ALWAYS)
    val effectiveFilter: String?,
    @param:JsonProperty("effectiveFilters")
    @field:JsonProperty("effectiveFilters")
    val effectiveFilters: List<String>
)
