/*
 * Defines the polymorphic step payload. Jackson writes and reads a "kind" property that names the
 * concrete class, and the four registered names map to the OpenAPI, AsyncAPI, RPC and GraphQL step
 * data classes.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import io.ralraro.arazzo.internal.parser.models.step.StepObject

/**
 * Deserialisation fails for a kind not listed below, and no workflow-step variant is registered.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes(
    JsonSubTypes.Type(value = OpenApiFlowStepData::class, name = "openapi"),
    JsonSubTypes.Type(value = AsyncApiFlowStepData::class, name = "asyncapi"),
    JsonSubTypes.Type(value = RpcFlowStepData::class, name = "rpc"),
    JsonSubTypes.Type(value = GraphQLFlowStepData::class, name = "graphql")
)
sealed interface StepData {
    @get:JsonProperty("data") val stepData: StepObject
    @get:JsonProperty("specificationFile") val specificationFile: String
    @get:JsonProperty("parent") val parent: String?
}
