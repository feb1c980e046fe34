/*
 * Carries an RPC step for JSON transport: the step object under "data", its full method name, the
 * specification file and an optional parent.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.parser.models.step.RpcStepObject

/**
 * This must match the "rpc" name registered in StepData's JsonSubTypes.
 */
@JsonTypeName("rpc")
data class RpcFlowStepData(
    @field:JsonProperty("data") override val stepData: RpcStepObject,
    @field:JsonProperty("fullMethodName") val fullMethodName: String,
    @field:JsonProperty("specificationFile") override val specificationFile: String,
    @field:JsonProperty("parent") override val parent: String? = null,
) : StepData
