/*
 * Models one workflow step that calls a Connect RPC method and is read from and written to JSON
 * through Jackson. Declared properties bind by their JSON names, and the request body is typed for
 * both unary and streaming Connect messages. Any other key goes into an Extensions holder through
 * the any-setter. The any-getter writes those keys back out at the same level, so extension keys
 * survive a read followed by a write.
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
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.parser.models.step.rpc.connect.ConnectRequestMessageObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.connect.ConnectStreamingRequestMessageObject

/**
 * Jackson rejects input that lacks stepId or rpcMethod because both are marked required.
 */
data class ConnectStepObject(
    @JsonProperty(value = "stepId", required = true)
    override val stepId: String,

    @JsonProperty("description")
    override val description: String? = null,

    @JsonProperty("timeout")
    override val timeout: Long? = null,

    @JsonProperty("dependsOn")
    override val dependsOn: List<String>? = emptyList(),

    @JsonProperty("parameters")
    override val parameters: List<RefOrValue<ParameterObject>>? = null,

    @JsonProperty("requestBody")
    val requestBody: RpcRequestBody<ConnectRequestMessageObject, ConnectStreamingRequestMessageObject>? = null,

    @JsonProperty("successCriteria")
    override val successCriteria: List<CriterionObject>? = null,

    @JsonProperty("onSuccess")
    override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,

    @JsonProperty("onFailure")
    override val onFailure: List<RefOrValue<FailureActionObject>>? = null,

    @JsonProperty("outputs")
    override val outputs: Map<String, OutputValue>? = null,

    @JsonProperty(value = "rpcMethod", required = true)
    override val rpcMethod: String,

    @JsonIgnore
    private val extensions: Extensions = Extensions()

) : RpcStepObject {
    /**
     * This is not a constructor parameter, so every instance reports CONNECT. The get-site
     * annotation puts the field on the getter so serialization still emits it.
     */
    @get:JsonProperty(value = "rpcProtocol", required = true)
    override val rpcProtocol: RpcProtocol = RpcProtocol.CONNECT

    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        // Extensions is marked JsonIgnore, so it is only filled through this call and is never
        // written as a nested field.
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> {
        // Jackson writes each returned entry as a top-level property next to the declared fields.
        return extensions.getExtensions()
    }
}
