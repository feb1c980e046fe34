/*
 * Models a gRPC-Web workflow step for Jackson to read and write. Declared JSON properties bind to
 * constructor parameters, and any other key is routed into a private extensions store. The
 * rpcProtocol value is fixed to GRPC_WEB rather than read from input.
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
import io.ralraro.arazzo.internal.parser.models.step.rpc.grpcweb.GrpcWebRequestBodyObject

/**
 * When absent from input, dependsOn defaults to an empty list and the other optional fields
 * default to null. extensions is a constructor property, so it counts in the data class's equals
 * and hashCode.
 */
data class GrpcWebStepObject(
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
    val requestBody: GrpcWebRequestBodyObject? = null,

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
    private val extensions: Extensions = Extensions(),
) : RpcStepObject {
    /**
     * rpcProtocol is not a constructor parameter, so it is always GRPC_WEB. The get: target puts
     * the annotation on the getter so serialization writes it.
     */
    @get:JsonProperty(value = "rpcProtocol", required = true)
    override val rpcProtocol: RpcProtocol = RpcProtocol.GRPC_WEB

    /**
     * Jackson calls this for each input key that matches no declared property, storing it in
     * extensions.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) = extensions.setExtension(key, value)

    /**
     * On serialization, Jackson writes each entry of this map as a top-level key beside the
     * declared fields.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
}
