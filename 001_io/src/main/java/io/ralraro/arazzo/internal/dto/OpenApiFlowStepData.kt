/*
 * Holds an OpenAPI step's data, method string, specification file and optional parent under fixed
 * JSON keys.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject

/**
 * Type id "openapi" separates this subtype from the "graphql" one when StepData values are handled
 * polymorphically.
 */
@JsonTypeName("openapi")
data class OpenApiFlowStepData(
    @field:JsonProperty("data")
    override val stepData: OpenApiStepObject,
    @field:JsonProperty("method")
    val method: String,
    @field:JsonProperty("specificationFile")
    override val specificationFile: String,
    @field:JsonProperty("parent")
    override val parent: String? = null,
) : StepData
