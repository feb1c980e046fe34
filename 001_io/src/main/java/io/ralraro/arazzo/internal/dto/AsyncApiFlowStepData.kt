/*
 * Step data for an AsyncAPI step, registered under the type name "asyncapi" for polymorphic
 * StepData handling. The step object is read from "data", and action is a separate required
 * string.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject

@JsonTypeName("asyncapi")
data class AsyncApiFlowStepData(
    @field:JsonProperty("data") override val stepData: AsyncApiStepObject,
    @field:JsonProperty("action") val action: String,
    @field:JsonProperty("specificationFile") override val specificationFile: String,
    @field:JsonProperty("parent") override val parent: String? = null
) : StepData
