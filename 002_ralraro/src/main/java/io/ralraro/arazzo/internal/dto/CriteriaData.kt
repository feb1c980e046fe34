/*
 * Holds one criterion read from JSON: an optional context, a required condition and a type that
 * defaults to SIMPLE.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class CriteriaData(
    @JsonProperty("context")
    val context: String?,

    @JsonProperty("condition")
    val condition: String,

    @JsonProperty("type")
    val type: CriteriaType? = CriteriaType.SIMPLE
)
