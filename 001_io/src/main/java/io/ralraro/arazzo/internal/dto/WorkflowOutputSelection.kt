/*
 * Describes one selected workflow output: its name, the source step, a root, and a path whose
 * segments may be of any type or null.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class WorkflowOutputSelection(
    @param:JsonProperty("name") @field:JsonProperty("name") val name: String,
    @param:JsonProperty("stepId") @field:JsonProperty("stepId") val stepId: String,
    @param:JsonProperty("root") @field:JsonProperty("root") val root: String,
    @param:JsonProperty("path") @field:JsonProperty("path") val path: List<Any?>,
)
