/*
 * Groups the output fields taken from one step, named by step id and step type, under a root, with
 * an optional label.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * NON_NULL omits label when it is unset, while fields must be present but may be an empty list.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class OutputSource(
    @param:JsonProperty("stepId")
    @field:JsonProperty("stepId")
    val stepId: String,
    @param:JsonProperty("stepType")
    @field:JsonProperty("stepType")
    val stepType: String,
    @param:JsonProperty("root")
    @field:JsonProperty("root")
    val root: String,
    @param:JsonProperty("fields")
    @field:JsonProperty("fields")
    val fields: List<OutputField>,
    @param:JsonProperty("label")
    @field:JsonProperty("label")
    val label: String? = null,
)
