/*
 * Models an Arazzo step that names a target by a required workflowId instead of an operation,
 * built by Jackson from a step definition. Declared fields bind through JsonProperty, while any
 * unknown keys pass through the any-setter into a private Extensions holder and come back out
 * through the any-getter on serialization. The workflowId can be parsed for a source description
 * name, but resolving API data for this step always throws.
 */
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
import io.ralraro.arazzo.internal.step.SourceAdapter

/**
 * JsonDeserializer.None makes Jackson use its default bean deserializer here, even if a supertype
 * is annotated with a custom one.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
data class WorkflowStepObject(
    @JsonProperty("stepId", required = true)
    override val stepId: String,
    @JsonProperty("description", required = false)
    override val description: String? = null,
    @JsonProperty("timeout", required = false)
    override val timeout: Long? = null,
    @JsonProperty("dependsOn", required = false)
    override val dependsOn: List<String>? = emptyList(),
    @JsonProperty("parameters", required = false)
    override val parameters: List<RefOrValue<ParameterObject>>? = null,
    @JsonProperty("requestBody", required = false)
    val requestBody: RequestBodyObject? = null,
    @JsonProperty("successCriteria", required = false)
    override val successCriteria: List<CriterionObject>? = null,
    @JsonProperty("onSuccess", required = false)
    override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,
    @JsonProperty("onFailure", required = false)
    override val onFailure: List<RefOrValue<FailureActionObject>>? = null,
    @JsonProperty("outputs", required = false)
    override val outputs: Map<String, OutputValue>? = null,
    @JsonProperty("workflowId", required = true)
    val workflowId: String,
    @JsonIgnore
    private val extensions: Extensions = Extensions()
) : StepObject {
    /**
     * Each JSON key not matched by a JsonProperty lands here, so extension fields are kept rather
     * than rejected.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> {
        return extensions.getExtensions()
    }

    /**
     * For "$sourceDescriptions.petApi.flows.main" this yields "petApi"; a plain id such as
     * "checkout" does not match and gives null.
     */
    override fun resolveSourceApiName(): String? {
        return sourceDescRegex.matchEntire(workflowId)?.groupValues?.get(1)
    }

    override fun resolveApiData(
        arazzoObject: ArazzoObject, apiData: List<SourceAdapter<*, *>>
    ): SourceAdapter<*, *> {
        // unsupportedError returns Nothing, so this method never returns normally and always ends
        // in an IllegalStateException.
        unsupportedError()
    }

    companion object {
        /**
         * The escaped dollar is matched literally; group 1 stops at the first dot, and group 2
         * takes the remainder, dots included.
         */
        private val sourceDescRegex = Regex("^\\\$sourceDescriptions\\.([^.]+)\\.(.+)$")

        fun unsupportedError(): Nothing {
            error(
                """
                It looks like this workflow step uses a feature that isn't quite ready yet.
                Workflow step objects are currently not supported in Ralraro Arazzo.
                Please check your Arazzo specification or reach out to the team if you need help!
            """.trimIndent()
            )
        }
    }

}
