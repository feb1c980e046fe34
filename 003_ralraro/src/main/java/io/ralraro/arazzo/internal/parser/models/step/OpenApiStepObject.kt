/*
 * Models an Arazzo step that targets an OpenAPI operation. Jackson builds it from a step's JSON
 * fields, and the companion factory builds it from an ArazzoStep. resolveSourceApiName reads the
 * API name from the operationId expression, or from operationPath when there is no operationId,
 * and resolvePath returns operationPath unchanged. The factory writes operationId in the
 * "$sourceDescriptions.<apiName>.<id>" form that resolveSourceApiName later splits, and it fills
 * operationPath only when there is no operationId.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ValueUtils
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.core.pattern.ContractException

/**
 * JsonDeserializer.None makes Jackson bind this class through its annotated constructor rather
 * than through a custom deserializer declared at class level on a supertype.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
data class OpenApiStepObject(
    @param:JsonProperty(value = "stepId", required = true)
    @field:JsonProperty(value = "stepId", required = true)
    override val stepId: String,

    @param:JsonProperty(value = "description", required = false)
    @field:JsonProperty(value = "description", required = false)
    override val description: String? = null,

    @param:JsonProperty(value = "operationId", required = false)
    @field:JsonProperty(value = "operationId", required = false)
    override val operationId: String? = null,

    @param:JsonProperty(value = "operationPath", required = false)
    @field:JsonProperty(value = "operationPath", required = false)
    val operationPath: String? = null,

    @param:JsonProperty(value = "dependsOn", required = false)
    @field:JsonProperty(value = "dependsOn", required = false)
    override val dependsOn: List<String>? = emptyList(),

    @param:JsonProperty(value = "timeout", required = false)
    @field:JsonProperty(value = "timeout", required = false)
    override val timeout: Long? = null,

    @param:JsonProperty(value = "workflowId", required = false)
    @field:JsonProperty(value = "workflowId", required = false)
    override val workflowId: String? = null,

    @param:JsonProperty(value = "parameters", required = false)
    @field:JsonProperty(value = "parameters", required = false)
    override val parameters: List<RefOrValue<ParameterObject>>? = null,

    @param:JsonProperty(value = "requestBody", required = false)
    @field:JsonProperty(value = "requestBody", required = false)
    override val requestBody: RequestBodyObject? = null,

    @param:JsonProperty(value = "successCriteria", required = false)
    @field:JsonProperty(value = "successCriteria", required = false)
    override val successCriteria: List<CriterionObject>? = null,

    @param:JsonProperty(value = "onSuccess", required = false)
    @field:JsonProperty(value = "onSuccess", required = false)
    override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,

    @param:JsonProperty(value = "onFailure", required = false)
    @field:JsonProperty(value = "onFailure", required = false)
    override val onFailure: List<RefOrValue<FailureActionObject>>? = null,

    @param:JsonProperty(value = "outputs", required = false)
    @field:JsonProperty(value = "outputs", required = false)
    override val outputs: Map<String, ArazzoExpression>? = null,
) : StepObject {
    // When both fields are set, operationId wins and operationPath is ignored. When neither is
    // set, the method throws IllegalArgumentException rather than returning null.
    override fun resolveSourceApiName(): String? {
        return when {
            operationId != null -> {
                // operationId === $sourceDescriptions.<apiName>.<operationId>
                val parts = ValueUtils.normalize(operationId).split(".")
                // The id is normalized by ValueUtils before the split. For example,
                // "$sourceDescriptions.petApi.getPet" gives three parts and returns "petApi",
                // while an id with an extra dot, such as "$sourceDescriptions.petApi.pets.get",
                // gives four parts and throws ContractException.
                if (parts.size != 3) throw ContractException("Invalid operation id", operationId)
                parts.getOrNull(1)
            }
            operationPath != null -> {
                // operationPath == $sourceDescriptions.<apiName>#/paths/<path>
                val paths = operationPath.split("#/paths/")
                // "$sourceDescriptions.petApi#/paths/~1pets" splits into
                // "$sourceDescriptions.petApi" and "~1pets". A path with no "#/paths/" marker, or
                // with the marker twice, throws ContractException.
                if (paths.size != 2) throw ContractException("Invalid operation path", operationPath)
                val filePart = paths.first()
                val fileParts = filePart.split(".")
                // Unlike the operationId branch, the dot count is not checked here. A prefix with
                // no dot yields null, and a prefix with extra dots yields only its second segment.
                fileParts.getOrNull(1)
            }
            else -> throw IllegalArgumentException("No source API name found for OpenAPI step $stepId, provide operationId or operationPath")
        }
    }

    // Returns the full operationPath, source prefix included, or null when the step was defined by
    // operationId.
    override fun resolvePath(): String? {
        return operationPath
    }

    companion object {
        /**
         * When skipDecisions is true, successCriteria, onSuccess and onFailure become empty lists
         * rather than null, so the step carries no decisions.
         */
        fun from(arazzoStep: ArazzoStep, skipDecisions: Boolean = false): OpenApiStepObject {
            return OpenApiStepObject(
                stepId = arazzoStep.stepId,
                description = arazzoStep.description,
                operationId = arazzoStep.operationId?.let { "\$sourceDescriptions.${arazzoStep.apiData.apiName}.${it}" },
                operationPath = arazzoStep.sourceRef.takeIf { arazzoStep.operationId == null },
                dependsOn = arazzoStep.dependsOn,
                timeout = arazzoStep.timeout,
                workflowId = arazzoStep.workflowId,
                parameters = arazzoStep.parameters.map { RefOrValue(ParameterObject.from(it)) },
                requestBody = arazzoStep.requestBody,
                successCriteria = if (skipDecisions) emptyList() else arazzoStep.successCriteria.map { CriterionObject.from(it) },
                onSuccess = if (skipDecisions) emptyList() else arazzoStep.onSuccess.map { RefOrValue(SuccessActionObject.from(it)) },
                onFailure = if (skipDecisions) emptyList() else arazzoStep.onFailure.map { RefOrValue(FailureActionObject.from(it)) },
                outputs = arazzoStep.outputs
            )
        }
    }
}
