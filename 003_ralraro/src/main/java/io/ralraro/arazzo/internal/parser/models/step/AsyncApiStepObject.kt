/*
 * Models an Arazzo step that targets an AsyncAPI operation or channel. It is either bound by
 * Jackson from a workflow document or built from an AsyncStep through from. Resolving success and
 * failure actions, parameters and criteria is left to the StepObject defaults. The source API name
 * is parsed from operationId when it is set, otherwise from channelPath.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.FailureAction
import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.async.nonNull
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.core.pattern.ContractException

/**
 * Selects Jackson's default bean deserialization for this class, so any custom deserializer
 * declared on a supertype is not applied and properties bind through the constructor.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
data class AsyncApiStepObject (
    @JsonProperty(value = "stepId", required = true) override val stepId: String,
    @JsonProperty(value = "description", required = false) override val description: String? = null,
    @JsonProperty(value = "operationId", required = false) override val operationId: String? = null,
    @JsonProperty(value = "channelPath", required = false) val channelPath: String? = null,
    @JsonProperty(value = "action", required = true) val action: StepObjectAction,

    @JsonProperty(value = "correlationId", required = false) val correlationId: ExpressionOrValue? = null,

    @JsonProperty(value = "dependsOn", required = false) override val dependsOn: List<String>? = emptyList(),
    @JsonProperty(value = "timeout", required = false) override val timeout: Long? = null,

    @JsonProperty(value = "workflowId", required = false) override val workflowId: String? = null,
    @JsonProperty(value = "parameters", required = false) override val parameters: List<RefOrValue<ParameterObject>>? = null,
    @JsonProperty(value = "requestBody", required = false) override val requestBody: RequestBodyObject? = null,
    @JsonProperty(value = "successCriteria", required = false) override val successCriteria: List<CriterionObject>? = null,
    @JsonProperty(value = "onSuccess", required = false) override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,
    @JsonProperty(value = "onFailure", required = false) override val onFailure: List<RefOrValue<FailureActionObject>>? = null,
    @JsonProperty(value = "outputs", required = false) override val outputs: Map<String, ArazzoExpression?>? = null,
): StepObject {
    // These four overrides pass straight through to the StepObject defaults without changing the
    // result.
    override fun resolveSuccessActions(arazzoObject: ArazzoObject): List<SuccessAction> = super.resolveSuccessActions(arazzoObject)
    override fun resolveFailureActions(arazzoObject: ArazzoObject): List<FailureAction> = super.resolveFailureActions(arazzoObject)
    override fun resolveParameters(arazzoObject: ArazzoObject): List<Parameter> = super.resolveParameters(arazzoObject)
    override fun resolveCriteria(arazzoObject: ArazzoObject): List<Criteria> = super.resolveCriteria(arazzoObject)

    // Works for either addressing form, and operationId takes priority when both are set.
    override fun resolveSourceApiName(): String? {
        if (operationId != null) {
            val operationIdParts = operationId.nonNull().split(".")
            // For example, "$sourceDescriptions.orders.placeOrder" splits into three parts, and
            // index 1 gives "orders". An extra dot anywhere, such as inside the operation name,
            // makes the size differ from 3 and throws.
            if (operationIdParts.size != 3) throw ContractException("Invalid operation id", operationId)
            return operationIdParts.getOrNull(1)
        }
        if (channelPath != null) {
            // For example, "$sourceDescriptions.orders#/channels/created" splits into
            // "$sourceDescriptions.orders" and "created". A path without the marker, or with it
            // twice, does not give exactly two parts and throws.
            val channelPathParts = channelPath.split("#/channels/")
            if (channelPathParts.size != 2) throw ContractException("Invalid channel path", channelPath)
            // Takes the second dot-separated segment of the prefix, giving "orders" in the example
            // above, or null if the prefix has no dot.
            return channelPathParts[0].split(".").getOrNull(1)
        }

        // A missing reference raises IllegalArgumentException, while a malformed one raises
        // ContractException.
        throw IllegalArgumentException("No source API name found for AsyncAPI step $stepId, provide operationId or channelPath")
    }

    override fun resolvePath(): String? {
        // Null whenever the step is addressed by operationId, because from only fills channelPath
        // when no operationId exists.
        return channelPath
    }

    override fun resolveOperationId(): String? {
        return super.resolveOperationId()
    }

    companion object {
        /**
         * The operationId is rewritten as "$sourceDescriptions.<apiName>.<id>" so that
         * resolveSourceApiName can recover apiName as the middle segment. With skipDecisions set,
         * successCriteria, onSuccess and onFailure become empty lists rather than null. Parameters
         * and actions are wrapped inline in RefOrValue rather than as references.
         */
        fun from(arazzoStep: AsyncStep, skipDecisions: Boolean = false): AsyncApiStepObject {
            return AsyncApiStepObject(
                stepId = arazzoStep.stepId,
                description = arazzoStep.description,
                operationId = arazzoStep.operationId?.let {
                    "\$sourceDescriptions.${arazzoStep.apiData2.apiName}.${it}"
                },
                // The channel path is only used when no operationId is given
                channelPath = arazzoStep.sourceRef.takeIf { arazzoStep.operationId == null },
                action = arazzoStep.action,
                correlationId = arazzoStep.correlationId,
                dependsOn = arazzoStep.dependsOn,
                timeout = arazzoStep.timeout,

                workflowId = arazzoStep.workflowId,
                parameters = arazzoStep.parameters.map { RefOrValue(ParameterObject.from(it)) },
                requestBody = arazzoStep.requestBody,
                successCriteria = if (!skipDecisions) arazzoStep.successCriteria.map(CriterionObject::from) else emptyList(),
                onSuccess = if (!skipDecisions) arazzoStep.onSuccess.map { RefOrValue(SuccessActionObject.from(it)) } else emptyList(),
                onFailure = if (!skipDecisions) arazzoStep.onFailure.map { RefOrValue(FailureActionObject.from(it)) } else emptyList(),
                outputs = arazzoStep.outputs
            )
        }
    }
}
