/*
 * Models one Twirp RPC step of a workflow as Jackson binds it. Named keys fill the constructor.
 * Any key without a matching property goes to the any-setter and is stored in a private Extensions
 * holder. When the step is written, the any-getter spreads those stored entries back out beside
 * the named fields.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.twirp.TwirpRequestBodyObject

/**
 * stepId and rpcMethod are marked required. If dependsOn is absent it falls back to an empty list,
 * while the other optional keys stay null.
 */
data class TwirpStepObject(
    @param:JsonProperty("stepId", required = true)
    override val stepId: String,

    @param:JsonProperty("description")
    override val description: String? = null,

    @param:JsonProperty("timeout")
    override val timeout: Long? = null,

    @param:JsonProperty("dependsOn")
    override val dependsOn: List<String>? = emptyList(),

    @param:JsonProperty("parameters")
    override val parameters: List<RefOrValue<ParameterObject>>? = null,

    @param:JsonProperty("requestBody")
    val requestBody: TwirpRequestBodyObject? = null,

    @param:JsonProperty("successCriteria")
    override val successCriteria: List<CriterionObject>? = null,

    @param:JsonProperty("onSuccess")
    override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,

    @param:JsonProperty("onFailure")
    override val onFailure: List<RefOrValue<FailureActionObject>>? = null,

    @param:JsonProperty("outputs")
    override val outputs: Map<String, OutputValue>? = null,

    @param:JsonProperty("rpcMethod", required = true)
    override val rpcMethod: String,

    @field:JsonIgnore
    private val extensions: Extensions = Extensions(),
) : RpcStepObject {
    /**
     * This is not a constructor parameter, so every instance reports TWIRP. The getter annotation
     * makes the value appear in serialized output.
     */
    @get:JsonProperty("rpcProtocol", required = true)
    override val rpcProtocol: RpcProtocol = RpcProtocol.TWIRP

    /**
     * The setter delegates to the shared extensions instance, and JsonIgnore keeps that instance
     * from being written as a field of its own.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) = extensions.setExtension(key, value)

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
}
