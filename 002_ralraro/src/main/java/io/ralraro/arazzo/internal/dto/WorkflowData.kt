/*
 * Jackson-mapped workflow record where only workflowId is required; the constructor defaults every
 * other field to null, and inputs stays untyped.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

internal data class WorkflowData(
    @field:JsonProperty("workflowId")
    val workflowId: String,
    @field:JsonProperty("summary")
    val summary: String? = null,
    @field:JsonProperty("description")
    val description: String? = null,
    @field:JsonProperty("inputs")
    val inputs: Any? = null,
    @field:JsonProperty("dependsOn")
    val dependsOn: List<String>? = null,
    @field:JsonProperty("outputs")
    val outputs: Map<String, String>? = null,
)
