/*
 * Carries a step's parsed StepObject together with its method or action, specification file and
 * type strings, all mapped to fixed JSON keys.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.parser.models.step.StepObject

/**
 * The step object is written under the key "data", not "stepData", and parent is null whenever the
 * constructor gets no parent.
 */
data class StepData(
    @JsonProperty("data")
    val stepData: StepObject,
    @JsonProperty("methodOrAction")
    val methodOrAction: String,
    @JsonProperty("specificationFile")
    val specificationFile: String,
    @JsonProperty("type")
    val type: String,
    @JsonProperty("parent")
    val parent: String? = null
)
