package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.arazzo.internal.step.ArazzoWorkflowUtils
import io.ralraro.arazzo.internal.step.SourceAdapter
import io.ralraro.arazzo.internal.step.StepContext
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.attempt

/**
 * OpenApi Step Object
 * An object describing a step which invokes an OpenAPI operation
 * @property stepId Identifies the step
 * @property description A description of the step
 * @property timeout The maximum duration an execution of this step may take
 * @property dependsOn A list of <b>stepId</b>s of steps to be executed before this one
 * @property parameters A list of Objects or References to Objects that specify the parameters to be used when executing the step
 * @property requestBody Defines a request body to pass to an operation as part of a step
 * @property successCriteria An array of criteria to determine a successful execution of a step
 * @property onSuccess An array of Success Action Objects or References to Objects that specify actions taken on a successful step execution
 * @property onFailure An array of Failure Action Objects or References to Objects that specify actions taken on a failed step execution
 * @property outputs Defines the list of calculated output variables in the step
 * @property operationId The `operationId` of the OpenAPI operation to be invoked by the step
 * @property operationPath Selects an OpenAPI operation using the form `$sourceDescriptions.<name>.url#/paths/<json-pointer-escaped-path>/<http-method>`
 * @property extensions Extension fields of the step
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
data class OpenApiStepObject(
    @JsonProperty(value = "stepId", required = true)
    override val stepId: String,
    @JsonProperty(value = "description")
    override val description: String? = null,
    @JsonProperty(value = "timeout")
    override val timeout: Long? = null,
    @JsonProperty(value = "dependsOn")
    override val dependsOn: List<String>? = emptyList(),
    @JsonProperty(value = "parameters")
    override val parameters: List<RefOrValue<ParameterObject>>? = null,
    @JsonProperty(value = "requestBody")
    val requestBody: RequestBodyObject? = null,
    @JsonProperty(value = "successCriteria")
    override val successCriteria: List<CriterionObject>? = null,
    @JsonProperty(value = "onSuccess")
    override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,
    @JsonProperty(value = "onFailure")
    override val onFailure: List<RefOrValue<FailureActionObject>>? = null,
    @JsonProperty(value = "outputs")
    override val outputs: Map<String, OutputValue>? = null,
    @JsonProperty(value = "operationId")
    val operationId: String? = null,
    @JsonProperty(value = "operationPath")
    val operationPath: String? = null,
    @JsonIgnore
    private val extensions: Extensions = Extensions()
) : StepObject {
    /**
     * Keys not bound to a property are routed here and stored as extensions.
     */
    @JsonAnySetter
    override fun setExtension(
        key: String,
        value: JsonNode?
    ) {
        extensions.setExtension(key, value)
    }

    /**
     * Extensions are written back flattened as top-level fields of the step.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> {
        return extensions.getExtensions()
    }

    override fun resolveSourceApiName(): String? {
        if (operationId != null) {
            // Operation ID takes precedence over operationPath. After toExpressionName it must
            // split into exactly three dot-separated parts, and the middle part is the source
            // name. A bare operationId with one part is rejected here, even though
            // resolveOperationId accepts it.
            val parts = ArazzoWorkflowUtils.toExpressionName(operationId).split(".")
            if (parts.size != 3) throw ContractException("Invalid OpenAPI operationId '$operationId'. Expected '<operationId>' or '\$sourceDescriptions.<name>.<operationId>'.", "operationId")
            return parts.getOrNull(1)
        }

        if (this.operationPath != null) {
            // Exactly one "#/paths/" separator is required. The name is the second dot segment of
            // the prefix, so "$sourceDescriptions.pets.url#/paths/~1pets/get" yields "pets". A
            // prefix with no dot yields null.
            val parts = this.operationPath.split("#/paths/")
            if (parts.size != 2) throw ContractException("Invalid OpenAPI operationPath '$operationPath'. Expected '\$sourceDescriptions.<name>.url#/paths/<json-pointer-escaped-path>/<http-method>'.", "operationPath")
            return parts[0].split(".").getOrNull(1)
        }

        // With neither selector set, this throws IllegalArgumentException rather than
        // ContractException.
        throw IllegalArgumentException("No source API name found for OpenAPI step $stepId, provide operationId or operationPath")
    }

    /**
     * The path is returned unparsed.
     */
    fun resolvePath(): String? = operationPath

    /**
     * Failures are reported under the "operationId" breadcrumb. A missing operationId yields null
     * instead of an error.
     */
    fun resolveOperationId() = attempt(breadCrumb = "operationId") {
        operationId ?: return@attempt null

        val normalizedOperationId = ArazzoWorkflowUtils.toExpressionName(operationId)
        val expressionParts = normalizedOperationId.split(".")
        when {
            // A bare operationId is returned as is.
            expressionParts.size == 1 -> expressionParts[0]
            // The qualified form must start with "sourceDescriptions"; its third part is the
            // operation ID. Any other part count or prefix throws.
            expressionParts.size == 3 && expressionParts[0] == "sourceDescriptions" -> expressionParts[2]
            else -> throw ContractException("Invalid OpenAPI operationId '$operationId'. Expected '<operationId>' or '\$sourceDescriptions.<name>.<operationId>'.", operationId)
        }
    }

    override fun resolveApiData(arazzoObject: ArazzoObject, apiData: List<SourceAdapter<*, *>>): SourceAdapter<*, *> {
        // Lookup goes by operationId only, and this step is passed along for the remaining fields.
        return resolveStepApiData(
            stepId,
            operationId,
            arazzoObject,
            apiData,
            this
        )
    }

    companion object {
        fun from(arazzoStep: StepContext, skipDecisions: Boolean = false): OpenApiStepObject {
            // The operationId is always qualified with the step's source API name, so
            // resolveSourceApiName gets the three-part form it requires.
            val operationId = arazzoStep.operationId?.let { operationId -> "\$sourceDescriptions.${arazzoStep.apiData.apiName}.${operationId}" }
            // The operationPath is kept only when there is no operationId, so at most one selector
            // is set.
            val operationPath = arazzoStep.operationPath.takeIf { arazzoStep.operationId == null }
            return OpenApiStepObject(
                stepId = arazzoStep.stepId,
                description = arazzoStep.description,
                operationId = operationId,
                operationPath = operationPath,
                dependsOn = arazzoStep.dependsOn,
                timeout = arazzoStep.timeout,
                parameters = arazzoStep.parameters.map { parameter -> RefOrValue(ParameterObject.from(parameter)) },
                requestBody = arazzoStep.requestBody,
                successCriteria = if (skipDecisions) emptyList() else arazzoStep.successCriteria.map { successCriterion -> CriterionObject.from(successCriterion) },
                onSuccess = if (skipDecisions) emptyList() else arazzoStep.onSuccess.map { successAction -> RefOrValue(SuccessActionObject.from(successAction)) },
                onFailure = if (skipDecisions) emptyList() else arazzoStep.onFailure.map { failureAction -> RefOrValue(FailureActionObject.from(failureAction)) },
                outputs = arazzoStep.outputs,
            )
        }
    }
}
