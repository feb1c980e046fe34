/*
 * Holds one GraphQL step of an Arazzo workflow: Jackson builds it from a step object, with stepId
 * and graphqlOperation required, and `from` builds it from a GraphQLStep. Properties that match no
 * declared field go into a private Extensions holder through the any-setter, and the any-getter
 * writes them back at the top level. The operation's schema string gives the name of the source
 * API, and resolveApiData hands the step to resolveStepApiData to pick its SourceAdapter.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.SourceAdapter
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.arazzo.internal.parser.models.step.graphql.GraphQLOperationObject

/**
 * JsonDeserializer.None makes Jackson use its default bean deserializer for this class, even if a
 * supertype names a custom one.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
data class GraphQLStepObject(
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
    @JsonProperty(value = "successCriteria")
    override val successCriteria: List<CriterionObject>? = null,
    @JsonProperty(value = "onSuccess")
    override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,
    @JsonProperty(value = "onFailure")
    override val onFailure: List<RefOrValue<FailureActionObject>>? = null,
    @JsonProperty(value = "outputs")
    override val outputs: Map<String, OutputValue>? = null,
    @JsonProperty(value = "graphqlOperation", required = true)
    val graphqlOperation: GraphQLOperationObject,
    @JsonIgnore
    private val extensions: Extensions = Extensions(),
) : StepObject {
    /**
     * Jackson calls this for every property not bound by a JsonProperty parameter, so the
     * extensions stay out of the declared fields.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) = extensions.setExtension(key, value)

    /**
     * Flattens the stored extensions into the step's own object on serialization; the extensions
     * field itself is JsonIgnore, so it does not appear as a nested property.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()

    // The schema is expected to reference a source description as "$sourceDescriptions.<name>"
    override fun resolveSourceApiName(): String? = sourceDescriptionRegex.matchEntire(graphqlOperation.schema)?.groupValues?.get(1)

    override fun resolveApiData(arazzoObject: ArazzoObject, apiData: List<SourceAdapter<*, *>>): SourceAdapter<*, *> {
        // Passes the step itself and its stepId to the shared resolver, with null as the second
        // argument.
        return resolveStepApiData(stepId, null, arazzoObject, apiData, this)
    }

    companion object {
        /**
         * matchEntire must match the whole schema string, so "$sourceDescriptions.petApi" yields
         * "petApi". "$sourceDescriptions.pet.api" does not match, because dots are not in the
         * character class, and resolveSourceApiName then returns null.
         */
        private val sourceDescriptionRegex = "^\\\$sourceDescriptions\\.([A-Za-z0-9_-]+)$".toRegex()
        /**
         * Every parameter is wrapped as an inline RefOrValue. When skipDecisions is true,
         * successCriteria, onSuccess and onFailure are empty lists. Outputs and graphqlOperation
         * are passed in unchanged.
         */
        fun from(arazzoStep: GraphQLStep, skipDecisions: Boolean = false): GraphQLStepObject = GraphQLStepObject(
            stepId = arazzoStep.stepId,
            description = arazzoStep.description,
            timeout = arazzoStep.timeout,
            dependsOn = arazzoStep.dependsOn,
            parameters = arazzoStep.parameters.map { RefOrValue.invoke(ParameterObject.from(it)) },
            successCriteria = if (skipDecisions) emptyList() else arazzoStep.successCriteria.map(CriterionObject.Companion::from),
            onSuccess = if (skipDecisions) emptyList() else arazzoStep.onSuccess.map { RefOrValue.invoke(SuccessActionObject.from(it)) },
            onFailure = if (skipDecisions) emptyList() else arazzoStep.onFailure.map { RefOrValue.invoke(FailureActionObject.from(it)) },
            outputs = arazzoStep.outputs,
            graphqlOperation = arazzoStep.graphqlOperation,
        )
    }
}
