/*
 * Holds a GraphQL step's data, operation type, specification file and optional parent under fixed
 * JSON keys.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

import io.ralraro.arazzo.internal.parser.models.step.GraphQLStepObject

/**
 * Type id Jackson writes and matches when this subtype is handled polymorphically as StepData.
 */
@JsonTypeName("graphql")
data class GraphQLFlowStepData(
    @field:JsonProperty("data")
    override val stepData: GraphQLStepObject,
    @field:JsonProperty("operationType")
    val operationType: String,
    @field:JsonProperty("specificationFile")
    override val specificationFile: String,
    @field:JsonProperty("parent")
    override val parent: String? = null,
) : StepData
