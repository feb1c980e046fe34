/*
 * Models a gRPC step of a workflow as data that Jackson reads and writes. Constructor properties
 * map the declared JSON keys. The rpcProtocol value is fixed to GRPC. Keys without a matching
 * property go into a private Extensions holder through the any-setter, and the any-getter writes
 * them back out. The companion `from` builds this model from a GrpcStep and can leave out the
 * success criteria and actions.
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
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.parser.models.step.rpc.grpc.GrpcStreamingRequestBodyObject
import io.ralraro.arazzo.internal.step.GrpcStep

/**
 * Only stepId and rpcMethod are required. dependsOn defaults to an empty list, while the other
 * optional collections default to null.
 */
data class GrpcStepObject(
    @JsonProperty(value = "stepId", required = true) override val stepId: String,
    @JsonProperty("description") override val description: String? = null,
    @JsonProperty("timeout") override val timeout: Long? = null,
    @JsonProperty("dependsOn") override val dependsOn: List<String>? = emptyList(),
    @JsonProperty("parameters") override val parameters: List<RefOrValue<ParameterObject>>? = null,
    @JsonProperty(
        "requestBody"
    ) val requestBody: RpcRequestBody<RequestBodyObject, GrpcStreamingRequestBodyObject>? = null,
    @JsonProperty("successCriteria") override val successCriteria: List<CriterionObject>? = null,
    @JsonProperty("onSuccess") override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,
    @JsonProperty("onFailure") override val onFailure: List<RefOrValue<FailureActionObject>>? = null,
    @JsonProperty("outputs") override val outputs: Map<String, OutputValue>? = null,
    @JsonProperty(value = "rpcMethod", required = true) override val rpcMethod: String,
    @field:JsonIgnore private val extensions: Extensions = Extensions()
) : RpcStepObject {
    /**
     * This is not a constructor parameter, so every instance reports GRPC. The getter annotation
     * makes Jackson write it as a required property.
     */
    @get:JsonProperty(value = "rpcProtocol", required = true)
    override val rpcProtocol: RpcProtocol = RpcProtocol.GRPC

    /**
     * Jackson calls this for each JSON key that has no declared property. The holder itself is
     * ignored as a field, so it never appears as its own property.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    /**
     * Jackson writes the returned entries as top-level keys next to the declared properties.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> {
        return extensions.getExtensions()
    }

    companion object {
        /**
         * When skipDecisions is true, successCriteria, onSuccess and onFailure become empty lists,
         * not null. Each parameter is wrapped as an inline RefOrValue. No extensions are passed,
         * so the default Extensions() is used.
         */
        fun from(step: GrpcStep, skipDecisions: Boolean = false): GrpcStepObject {
            return GrpcStepObject(
                step.stepId,
                step.description,
                step.timeout,
                step.dependsOn,
                step.parameters.map { RefOrValue(ParameterObject.from(it)) },
                step.requestBody,
                if (skipDecisions) emptyList() else step.successCriteria.map { CriterionObject.from(it) },
                if (skipDecisions) emptyList() else step.onSuccess.map { RefOrValue(SuccessActionObject.from(it)) },
                if (skipDecisions) emptyList() else step.onFailure.map { RefOrValue(FailureActionObject.from(it)) },
                step.outputs,
                step.rpcMethod
            )
        }
    }
}
