/*
 * Maps a JSON object's inputs, parameters, successActions and failureActions keys to untyped maps,
 * each left null when absent.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class ComponentData(
    @JsonProperty("inputs")
    val inputs: Map<String, Any>? = null,

    @JsonProperty("parameters")
    val parameters: Map<String, Any>? = null,

    @JsonProperty("successActions")
    val successActions: Map<String, Any>? = null,

    @JsonProperty("failureActions")
    val failureActions: Map<String, Any>? = null
)
