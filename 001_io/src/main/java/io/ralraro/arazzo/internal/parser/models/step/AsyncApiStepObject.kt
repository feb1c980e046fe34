/*
 * Models an Arazzo workflow step aimed at an AsyncAPI source, read from and written to JSON by
 * Jackson. Declared properties bind to fixed keys, and any other key passes through the any-setter
 * and any-getter into an Extensions holder, so it survives a round trip. The resolve methods turn
 * operationId or channelPath into the source API name and a bare operation id. resolveApiData
 * hands off to resolveStepApiData, and the parameter, criteria and action resolvers use
 * StepObject's defaults. The companion's from rebuilds this model from an AsyncStep.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.FailureAction
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.step.SourceAdapter
import io.ralraro.arazzo.internal.step.toExpressionName
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.attempt

/**
 * JsonDeserializer.None makes Jackson deserialize this class with its standard bean handling, so a
 * custom deserializer declared on a supertype is not applied to it again.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
data class AsyncApiStepObject(
    @param:JsonProperty(value = "stepId", required = true)
    @field:JsonProperty(value = "stepId", required = true)
    override val stepId: String,
    @param:JsonProperty(value = "description", required = false)
    @field:JsonProperty(value = "description", required = false)
    override val description: String? = null,
    @param:JsonProperty(value = "timeout", required = false)
    @field:JsonProperty(value = "timeout", required = false)
    override val timeout: Long? = null,
    @param:JsonProperty(value = "dependsOn", required = false)
    @field:JsonProperty(value = "dependsOn", required = false)
    override val dependsOn: List<String>? = emptyList(),
    @param:JsonProperty(value = "parameters", required = false)
    @field:JsonProperty(value = "parameters", required = false)
    override val parameters: List<RefOrValue<ParameterObject>>? = null,
    @param:JsonProperty(value = "requestBody", required = false)
    @field:JsonProperty(value = "requestBody", required = false)
    val requestBody: RequestBodyObject? = null,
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
    override val outputs: Map<String, OutputValue>? = null,
    @param:JsonProperty(value = "operationId", required = false)
    @field:JsonProperty(value = "operationId", required = false)
    val operationId: String? = null,
    @param:JsonProperty(value = "channelPath", required = false)
    @field:JsonProperty(value = "channelPath", required = false)
    val channelPath: String? = null,
    @param:JsonProperty(value = "correlationId", required = false)
    @field:JsonProperty(value = "correlationId", required = false)
    val correlationId: ArazzoValue? = null,
    @param:JsonProperty(value = "action", required = true)
    @field:JsonProperty(value = "action", required = true)
    val action: StepObjectAction,
    @field:JsonIgnore
    private val extensions: Extensions = Extensions(),
) : StepObject {
    // Jackson calls this for every JSON key that matches no declared property.
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        // The holder is marked JsonIgnore, so it is never written out as a key of its own.
        extensions.setExtension(key, value)
    }

    // Entries returned here are written as top-level keys next to the declared properties.
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> {
        return extensions.getExtensions()
    }

    // operationId is checked first; when it is set, channelPath is ignored even if present.
    override fun resolveSourceApiName(): String? {
        operationId?.let {
            // Only the three-segment form passes here, and the first segment is not checked. A
            // one-segment id throws, though resolveOperationId accepts it.
            val operationParts = it.toExpressionName().split(".")
            if (operationParts.size != 3) {
                throw ContractException(
                    "Invalid AsyncAPI operationId '$it'. Expected '<operationId>' or '\$sourceDescriptions.<name>.<operationId>'.",
                    breadCrumb = "operationId",
                )
            }

            // The size check above means index 1 always exists, so this returns the middle
            // segment, such as "orders" from "sourceDescriptions.orders.placeOrder".
            return operationParts.getOrNull(1)
        }

        channelPath?.let {
            // There must be exactly one "#/channels/" marker. Zero markers give one piece and two
            // markers give three, and both throw.
            val channelPathParts = it.split("#/channels/")
            if (channelPathParts.size != 2) {
                throw ContractException(
                    "Invalid AsyncAPI channelPath '$it'. Expected '\$sourceDescriptions.<name>.url#/channels/<json-pointer-escaped-channel-name>'.",
                    breadCrumb = "channelPath",
                )
            }
            // For "$sourceDescriptions.events.url#/channels/orders" the prefix splits into
            // ["$sourceDescriptions", "events", "url"], giving "events". A prefix with no dot
            // yields null instead of throwing.
            return channelPathParts[0].split(".").getOrNull(1)
        }

        // When both fields are null this raises IllegalArgumentException rather than
        // ContractException, so callers that catch only contract errors will not see it.
        throw IllegalArgumentException("No source API name found for AsyncAPI step $stepId, provide operationId or channelPath")
    }

    override fun resolveApiData(arazzoObject: ArazzoObject, apiData: List<SourceAdapter<*, *>>): SourceAdapter<*, *> {
        // The raw, unparsed operationId is passed on, together with this step.
        return resolveStepApiData(stepId, operationId, arazzoObject, apiData, this)
    }

    // Returns channelPath unchanged, or null when it is absent. No format check is done here,
    // unlike in resolveSourceApiName.
    fun resolvePath(): String? {
        return channelPath?.let {
            return it
        }
    }

    // Runs inside attempt with an "operationId" breadcrumb. A null operationId returns null.
    // "placeOrder" returns itself, and "sourceDescriptions.orders.placeOrder" returns
    // "placeOrder". Two segments, four segments, or a wrong first segment throw ContractException.
    fun resolveOperationId(): String? = attempt(breadCrumb = "operationId") {
        operationId?.let { operationRef ->
            val operationParts = operationRef.toExpressionName().split(".")
            when (operationParts.size) {
                1 -> operationParts[0]
                3 -> {
                    // The first segment must be exactly "sourceDescriptions". Any other three-part
                    // reference is rejected even though its shape is right.
                    if (operationParts[0] == "sourceDescriptions") operationParts[2] else
                        throw ContractException(
                            "Invalid AsyncAPI operationId '$operationRef'. Expected '<operationId>' or '\$sourceDescriptions.<name>.<operationId>'.",
                            operationRef
                        )
                }
                else -> throw ContractException(
                    "Invalid AsyncAPI operationId '$operationRef'. Expected '<operationId>' or '\$sourceDescriptions.<name>.<operationId>'.",
                    operationRef
                )
            }
        }
    }

    // This and the next three overrides call StepObject's default implementations unchanged.
    override fun resolveSuccessActions(arazzoObject: ArazzoObject): List<ArazzoSuccessAction> {
        return super<StepObject>.resolveSuccessActions(arazzoObject)
    }

    override fun resolveFailureActions(arazzoObject: ArazzoObject): List<FailureAction> {
        return super<StepObject>.resolveFailureActions(arazzoObject)
    }

    override fun resolveParameters(arazzoObject: ArazzoObject): List<StepParameter> {
        return super<StepObject>.resolveParameters(arazzoObject)
    }

    override fun resolveCriteria(arazzoObject: ArazzoObject): List<Criteria> {
        return super<StepObject>.resolveCriteria(arazzoObject)
    }

    internal companion object {
        /**
         * operationId is rewritten as "$sourceDescriptions.<apiName>.<id>"; for example, apiName
         * "orders" and id "placeOrder" give "$sourceDescriptions.orders.placeOrder", the
         * three-segment form resolveSourceApiName expects. channelPath is kept only when
         * operationId is null, so at most one of the two is set. Parameters are wrapped as inline
         * RefOrValue values. With skipDecisions, successCriteria, onSuccess and onFailure become
         * empty lists rather than null.
         */
        fun from(arazzoStep: AsyncStep, skipDecisions: Boolean = false): AsyncApiStepObject {
            return AsyncApiStepObject(
                stepId = arazzoStep.stepId,
                description = arazzoStep.description,
                operationId = arazzoStep.operationId?.let { "\$sourceDescriptions.${arazzoStep.apiData.apiName}.$it" },
                channelPath = arazzoStep.channelPath.takeIf { arazzoStep.operationId == null },
                action = arazzoStep.action,
                correlationId = arazzoStep.correlationId,
                dependsOn = arazzoStep.dependsOn,
                timeout = arazzoStep.timeout,
                parameters = arazzoStep.parameters.map { RefOrValue(ParameterObject.from(it)) },
                requestBody = arazzoStep.requestBody,
                successCriteria = if (skipDecisions) emptyList() else arazzoStep.successCriteria.map(CriterionObject::from),
                onSuccess = if (skipDecisions) emptyList() else arazzoStep.onSuccess.map { RefOrValue(SuccessActionObject.from(it)) },
                onFailure = if (skipDecisions) emptyList() else arazzoStep.onFailure.map { RefOrValue(FailureActionObject.from(it)) },
                outputs = arazzoStep.outputs,
            )
        }
    }
}
