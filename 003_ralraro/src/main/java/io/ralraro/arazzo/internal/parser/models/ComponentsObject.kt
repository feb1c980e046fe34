/*
 * Holds the named inputs, parameters, success actions and failure actions of an Arazzo document,
 * bound from JSON by Jackson. Keys with no declared field pass through the any-setter into a
 * private Extensions holder and come back out through the any-getter. Input schemas are read with
 * Swagger's ModelDeserializer and can be turned into Pattern values, while the other maps are only
 * looked up by name.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.async.ValueUtils
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.log.withLogger
import io.ralraro.core.pattern.Pattern
import io.swagger.v3.core.util.ModelDeserializer
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.media.Schema

data class ComponentsObject(
    @JsonProperty(
        value = "inputs", required = false,
    )
    @JsonDeserialize(contentUsing = ModelDeserializer::class, keyAs = String::class)
    val inputs: Map<String, Schema<*>>? = null,

    @JsonProperty(
        value = "parameters", required = false,
    )
    val parameters: Map<String, ParameterObject>? = null,

    @JsonProperty(
        value = "successActions", required = false,
    )
    val successActions: Map<String, SuccessActionObject>? = null,

    @JsonProperty(
        value = "failureActions", required = false,
    )
    val failureActions: Map<String, FailureActionObject>? = null,

    @field:JsonIgnore
    private val extensions: Extensions = Extensions()
) : HasExtensions {
    /**
     * Jackson calls this for each unmapped JSON key, so extension keys are stored here while the
     * extensions field itself stays ignored.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: Any?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, Any?> = extensions.getExtensions()

    fun inputToRalraroPattern(): Map<String, Pattern>? {
        if (inputs == null) return null

        // The input schemas become the component schemas of an otherwise empty OpenAPI model, so
        // that OpenApiSpecification can parse them as unreferenced schemas.
        val openApi = OpenAPI().apply {
            components = Components().apply {
                schemas = inputs
            }
        }
        // Parsing runs under the log strategy from ValueUtils.
        return withLogger(ValueUtils.logStrategy()) {
            OpenApiSpecification("Arazzo.Inputs", openApi).parseUnreferencedSchemas()
        }
    }

    /**
     * Yields null both when the map is absent and when the name is not in it, and the two lookups
     * below behave the same way.
     */
    fun resolveParameter(name: String): ParameterObject? = parameters?.get(name)

    fun resolveSuccessAction(name: String): SuccessActionObject? = successActions?.get(name)

    fun resolveFailureAction(name: String): FailureActionObject? = failureActions?.get(name)
}
